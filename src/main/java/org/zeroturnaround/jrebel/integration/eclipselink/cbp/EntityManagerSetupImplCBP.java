/*
 * Instruments EclipseLink's setup class only when it declares a weaver field. predeploy records
 * the session name if the class lacks one and swaps a returned weaver for the cached one for that
 * session. deploy logs its properties and reads null wherever it reads weaver. After undeploy, any
 * remaining weaver is cleared and its cache entry removed. Several lifecycle methods log on entry,
 * and shouldGetSessionOnCreateFactory answers false while a factory is being recreated.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.EntityManagerFactoryWrapper;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.PersistenceWeaverUtil;

/**
 * Caches the persistence weaver per session, drops it on deploy and undeploy
 * and adds logging around the setup lifecycle.
 *
 */
public class EntityManagerSetupImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text for an expression, not a logger; it is pasted into injected code, so each
   * injected call looks the logger up.
   */
  private final static String LOGGER = LoggerFactory.class.getName() + ".getLogger(\"EclipseLink\")";

  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.eclipse.persistence.internal.jpa.weaving");
    cp.importPackage(EntityManagerFactoryWrapper.class.getName());

    // Only instrument when the weaver field is present
    if (!JavassistUtil.hasDeclaredField(ctClass, "weaver"))
      return;

    // The field is added only when missing, and predeploy then fills it from session.getName()
    // after its body has run.
    if (!JavassistUtil.hasDeclaredField(ctClass, "sessionName")) {
      ctClass.addField(CtField.make("private String sessionName;", ctClass));
      ctClass.getDeclaredMethod("predeploy").insertAfter("sessionName = session.getName();");
    }
    
    // $_ is predeploy's return value; a PersistenceWeaver is replaced by the cached one for
    // sessionName, and any other value passes through unchanged.
    ctClass.getDeclaredMethod("predeploy").insertAfter(
        "if ($_ instanceof PersistenceWeaver) {" 
        + "  $_ = " + PersistenceWeaverUtil.class.getName() + ".useCached(sessionName, (PersistenceWeaver)$_);" 
        + "}");

    // Logs each deploy property, with the value of a password masked. $2 must be a non-null map or
    // this logging throws before deploy runs.
    ctClass.getDeclaredMethod("deploy").insertBefore(
        "Iterator it = $2.entrySet().iterator();"
        + "while (it.hasNext()) {"
        + "  java.util.Map.Entry entry = (java.util.Map.Entry) it.next();"
        + "  Object value = String.valueOf(entry.getKey()).toLowerCase().indexOf(\"password\") >= 0 ? \"xxxxxx\" : entry.getValue();"
        + LOGGER + ".info(\"deploy Property:\" + entry.getKey() + \"=\" + value);"
      + "}"
      );

    // Each read of weaver inside deploy's body is replaced by a log line and the value null, so
    // deploy runs as if no weaver were set; writes to the field are not touched.
    ctClass.getDeclaredMethod("deploy").instrument(new ExprEditor() {
           public void edit(FieldAccess f) throws CannotCompileException {
              if ("weaver".equals(f.getFieldName()) && f.isReader()) {
                f.replace(LOGGER + ".info(\"Weaver \'\" + weaver + \"\' found during deploy.\");$_ = null;");
              }
           }
    });

    // If a weaver is still set after undeploy, it is cleared, the field is nulled and the cached
    // weaver for sessionName is removed; otherwise only a message is logged.
    ctClass.getDeclaredMethod("undeploy").insertAfter("{"
    + "  if (this.weaver != null) {"
    + LOGGER + ".info(\"Removing weaver \'{}\' during undeploy.\", weaver);"
    + "    this.weaver.clear();" 
    + "    this.weaver = null;" 
    + "    " + PersistenceWeaverUtil.class.getName() + ".remove(sessionName);" 
    + "  }"
    + "  else {" 
    + LOGGER + ".info(\"No weaver to remove during undeploy.\");"
    + "  }"
    + "}");


    // Each of these entry logs prints the identity strings of this object and its session, the
    // session name and state.
    ctClass.getDeclaredMethod("undeploy").insertBefore(
        LOGGER + ".info(\"Calling undeploy for \" + MiscUtil.identityToString($0) "
         + "+ \" with session \" + MiscUtil.identityToString(getSession()) "
         + "+ \" -> \" + getSessionName() + \" and state \" + state);");
    
    ctClass.getDeclaredMethod("removeSessionFromGlobalSessionManager").insertBefore(
        LOGGER + ".info(\"Calling remove global for \" + MiscUtil.identityToString($0) "
         + "+ \" with session \" + MiscUtil.identityToString(getSession()) "
         + "+ \" -> \" + getSessionName() + \" and state \" + state);");

    ctClass.getDeclaredMethod("addSessionToGlobalSessionManager").insertBefore(
        LOGGER + ".info(\"Calling add global for \" + MiscUtil.identityToString($0) "
         + "+ \" with session \" + MiscUtil.identityToString(getSession()) "
         + "+ \" -> \" + getSessionName() + \" and state \" + state);");

    // refreshMetadata may not exist; the NotFoundException is ignored and that log is simply not
    // added.
    try {
      ctClass.getDeclaredMethod("refreshMetadata").insertBefore(
          LOGGER + ".info(\"Calling refreshMetadata for \" + MiscUtil.identityToString($0) "
           + "+ \" with session \" + MiscUtil.identityToString(getSession()) "
           + "+ \" -> \" + getSessionName() + \" and state \" + state);");
    } catch (NotFoundException notf) { }

    // Both traces sit in one try, so a missing (String, String) constructor also skips the
    // getOrBuildSessionName trace; new Throwable supplies the call stack.
    try {
      ctClass.getDeclaredConstructor(cp.get(new String[] { String.class.getName(), String.class.getName() }))
          .insertBeforeBody("{  LoggerFactory.getLogger(\"EclipseLink\").trace(\"persistenceUnitUniqueName = \" + $1 + \", sessionName = \" + $2, new Throwable());}");

      // $2 is the unit info, $3 the unique name and $_ the session name that was built.
      ctClass.getDeclaredMethod("getOrBuildSessionName").insertAfter(
          "{  LoggerFactory.getLogger(\"EclipseLink\").trace(\"puInfo = \" + $2 + \", persistenceUnitUniqueName=\" + $3 + \" -> \" + $_, new Throwable());}");
    } catch (NotFoundException notf) {}


    // While the factory wrapper reports that a factory is being recreated, a true answer is forced
    // to false, so the session is not obtained during factory creation.
    ctClass.getDeclaredMethod("shouldGetSessionOnCreateFactory").insertAfter(
      "{"
    + "  if ($_ && EntityManagerFactoryWrapper.isEntityManagerFactoryBeingRecreated()) {" 
    + "    " + LOGGER + ".warn(\"Not getting session while creating creating EntityManagerFactory {} . Deferred until call to #createEntityManager\", $0);" 
    + "    $_ = false;"
    + "  }"
    + "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cached bytecode is keyed on the rebel.enable_test_hacks flag, so runs with different flag
    // values do not share it.
    return CachingPolicy.keyOnFlags(ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks"));
  }
}
