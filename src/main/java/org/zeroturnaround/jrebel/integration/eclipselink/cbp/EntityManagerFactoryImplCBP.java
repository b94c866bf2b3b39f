/*
 * Rewrites EclipseLink's entity manager factory class at load time with Javassist so that it
 * implements JrEntityManagerFactory and works with an injected reloader. The reloader is stored in
 * an added field through jrSetEntityManagerFactoryReloader. createEntityManagerImpl asks it to
 * check and reload configuration before running, and reports each manager it creates back to it
 * afterwards. Added methods re-create a manager, copy the delegate from another factory, list
 * reloadable managed types from the metamodel and expose the setup object. Constructors also
 * report a framework version statistic.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.FrameworkVersionDetectors;
import org.zeroturnaround.javarebel.util.MajorMinorOnlyFrameworkVersion;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;

public class EntityManagerFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the source strings below name classes such as Map, LoggerFactory and
    // EntityManagerFactoryReloader without qualification; the imports built from class names act
    // as single-class imports.
    cp.importPackage("org.eclipse.persistence.internal.jpa");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.integration.eclipselink");
    cp.importPackage(VersionStats.class.getName());
    cp.importPackage(MajorMinorOnlyFrameworkVersion.class.getName());
    cp.importPackage(FrameworkVersionDetectors.class.getName());
    cp.importPackage(JrEntityManagerFactory.class.getName());

    ctClass.addInterface(cp.get(JrEntityManagerFactory.class.getName()));
    // The field stays null until jrSetEntityManagerFactoryReloader is called, so every injected
    // snippet checks it for null first.
    ctClass.addField(CtField.make("private EntityManagerFactoryReloader jrReloader;", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void jrSetEntityManagerFactoryReloader(EntityManagerFactoryReloader reloader) {"
        + "  this.jrReloader = reloader;" + "}", ctClass));
    
    try {
      // The jakarta signature is tried first through JavassistUtil, whose null result is checked
      // here; the javax lookup that follows throws NotFoundException when it is also missing,
      // which sends control to the single-argument fallback.
      CtMethod createEntityManager = JavassistUtil.getDeclaredMethod(ctClass, "createEntityManagerImpl", new String[] { Map.class.getName(), "jakarta.persistence.SynchronizationType" });
      if (createEntityManager == null) {
        createEntityManager = ctClass.getDeclaredMethod("createEntityManagerImpl", cp.get(new String[] { Map.class.getName(), "javax.persistence.SynchronizationType" }));
      }
      // The reload check runs before the original body so the manager is built from current
      // configuration; with no reloader, a warning carrying a RuntimeException for its stack trace
      // is logged and creation still goes ahead.
      createEntityManager
          .insertBefore("if (jrReloader != null) {  jrReloader.checkAndReloadConf();} else {  LoggerFactory.getLogger(\"EclipseLink\").warn(\"Reloader missing, manual init?\", new RuntimeException());}");
      // $_ is the manager being returned and $$ passes both original arguments, so the reloader
      // receives (manager, map, synchronization type).
      createEntityManager.insertAfter("if (jrReloader != null && $_ != null) {" + "  jrReloader.createdEntityManager($_, $$);" + "}");
      // The cast type is read from parameter index 1, so the same snippet compiles against either
      // the javax or the jakarta SynchronizationType.
      ctClass.addMethod(CtNewMethod.make("public void jrCreateEntityManager(Object synchronizationType, Map props) {"
          + "  createEntityManagerImpl(props, (" +  createEntityManager.getParameterTypes()[1].getName() + ")synchronizationType);" + "}", ctClass));
    } catch (NotFoundException notf) {
      // Fallback for createEntityManagerImpl(Map) without a synchronization type
      CtMethod createEntityManager = ctClass.getDeclaredMethod("createEntityManagerImpl", cp.get(new String[] { Map.class.getName() }));
      createEntityManager.insertBefore("if (jrReloader != null) {  jrReloader.checkAndReloadConf();} else {"
          + "  LoggerFactory.getLogger(\"EclipseLink\").warn(\"Reloader missing, manual init?\", new RuntimeException());}");
      // With no synchronization parameter, null is passed in its place so the reloader receives
      // the same three-argument call.
      createEntityManager.insertAfter("if (jrReloader != null && $_ != null) {" + "  jrReloader.createdEntityManager($_, $1, null);}");
      // The synchronizationType argument is ignored here because this variant of
      // createEntityManagerImpl takes only the map.
      ctClass.addMethod(CtNewMethod.make("public void jrCreateEntityManager(Object synchronizationType, Map props) {  createEntityManagerImpl(props);}", ctClass));
    }
    // Only delegate is copied; backFill must be an instance of this same class or the cast throws
    // ClassCastException.
    ctClass.addMethod(CtNewMethod.make("public void jrReset(JrEntityManagerFactory backFill) {  "
        + ctClass.getName() + " other = (" + ctClass.getName() + ")backFill;  this.delegate = other.delegate;}", ctClass));
    
    CtMethod getMetamodel = JavassistUtil.getDeclaredMethod(ctClass, "getMetamodel");
    // A null result means the class declares no getMetamodel, and every type set is then empty.
    if (getMetamodel == null) {
      ctClass.addMethod(CtNewMethod.make("public Set getReloadableManagedTypes() {  return Collections.emptySet();}", ctClass));
    }
    else {
      // The package of getMetamodel's return type is imported so the snippet can name Metamodel
      // and ManagedType unqualified; for a return type of javax.persistence.metamodel.Metamodel,
      // javax.persistence.metamodel is imported.
      cp.importPackage(getMetamodel.getReturnType().getPackageName());
      // The result keeps only those managed Java types the reloader reports as reloadable; a null
      // metamodel gives an empty set.
      ctClass.addMethod(CtNewMethod.make("public Set getReloadableManagedTypes() {  Metamodel metamodel = getMetamodel();  if (metamodel != null) {"
          + "    Set result = new HashSet();" + "    Reloader reloader = ReloaderFactory.getInstance();"
          + "    for (Iterator it = metamodel.getManagedTypes().iterator(); it.hasNext(); ) {" + "      ManagedType type = (ManagedType) it.next();"
          + "      Class t = type.getJavaType();" + "      if (reloader.isReloadableClass(t)) {" + "        result.add(t);" + "      }" + "    }" + "    return result;" + "  }"
          + "  return Collections.emptySet();" + "}", ctClass));
    }
    
    try {
      // If this class has no setupImpl field, compiling fails with CannotCompileException and the
      // fallback asks the delegate instead.
      ctClass.addMethod(CtNewMethod.make("public EntityManagerSetupImpl getSetupImpl() {  return setupImpl;}", ctClass));
    } catch (CannotCompileException ex) {
      ctClass.addMethod(CtNewMethod.make("public EntityManagerSetupImpl getSetupImpl() {  return delegate.getSetupImpl();}", ctClass));
    }
    // This depends on the getSetupImpl added just above.
    ctClass.addMethod(CtNewMethod.make("public Object getSetupImplPersistenceUnitInfo() {  return getSetupImpl().getPersistenceUnitInfo();}", ctClass));

    // The injected statement reports the EclipseLink JPA version, cut down to major and minor, as
    // detected from the package metadata of the runtime class.
    CBPs.process(cp, ctClass)
      .insertAfterLeafCtors("new VersionStats(\"eclipselink-jpa\",   " +
                            "new MajorMinorOnlyFrameworkVersion(    " +
                            "FrameworkVersionDetectors.byPackageSpec(getClass())" +
                            "  )" +
                            ").report();");
  }
}
