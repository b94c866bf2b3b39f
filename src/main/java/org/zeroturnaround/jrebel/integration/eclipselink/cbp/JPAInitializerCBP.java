/*
 * Instruments EclipseLink's JPA initializer, doing nothing beyond a warning when
 * findPersistenceUnitInfoInArchive is not found. After that method returns a unit, the descriptor
 * URL is registered with MonitoredResourceManager, first for an existing setup's unit info if it
 * is not yet registered, then for the unit just found. In createUniquePersistenceUnitName, each
 * call to buildPersistenceUnitName is routed through TransparentPersistenceName using a class
 * loader chosen on entry. The caching key depends on whether ArchiveBase exists, because that
 * changes the injected code.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.TransparentPersistenceName;

/**
 * Registers found persistence unit descriptors for monitoring and builds
 * persistence unit names through TransparentPersistenceName.
 * 
 */
public class JPAInitializerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This logger is used while processing the class, not inside the injected code.
   */
  private static final Logger log = LoggerFactory.getLogger("EclipseLink");
  
  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.eclipse.persistence.internal.jpa");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage(TransparentPersistenceName.class.getName());

    // The four-argument signature is tried first, then the three-argument one; null means neither
    // exists.
    CtMethod m = findPersistenceUnitInfoInArchive(cp, ctClass);
    if (m == null) {
      log.warn("Older EclipseLink, JPAInitializer not processed");
      return;
    }

    // This stays empty unless ArchiveBase exists, in which case the injected code replaces the
    // default descriptor path with the archive's own.
    String getDescriptorFromArchiveBase = "";
    if (hasArchiveBaseClass(cp)) {
      getDescriptorFromArchiveBase = "if ($2 instanceof org.eclipse.persistence.internal.jpa.deployment.ArchiveBase) {"
          + "  __file = ((org.eclipse.persistence.internal.jpa.deployment.ArchiveBase)$2).getDescriptorLocation();}";
    }
    
    // The session name comes from the properties map ($3), the found unit and a unique name; with
    // the default path the URL registered is the archive root URL followed by
    // META-INF/persistence.xml, and the found unit is always registered when non-null.
    m.insertAfter(
           "if ($_ != null) {"
         + "  String __file = \"META-INF/persistence.xml\";" + getDescriptorFromArchiveBase
         + "  String uniqueName = $1;"
         + "  if (!isPersistenceUnitUniquelyDefinedByName()) {"
         + "    uniqueName = createUniquePersistenceUnitName($_);"
         + "  }"
         + "  String sessionName = EntityManagerSetupImpl.getOrBuildSessionName($3, $_, uniqueName);"
         + "  EntityManagerSetupImpl setupImpl = EntityManagerFactoryProvider.getEntityManagerSetupImpl(sessionName);"
         + "  if (setupImpl != null && setupImpl.getPersistenceUnitInfo() != null"
         + "       && !" + MonitoredResourceManager.class.getName() + ".confRegistered($2.getRootURL() + __file, setupImpl.getPersistenceUnitInfo())) {"
         + "    " + MonitoredResourceManager.class.getName() + ".registerConf($2.getRootURL() + __file, setupImpl.getPersistenceUnitInfo());"
         + "  }"
         + "  " + MonitoredResourceManager.class.getName() + ".registerConf($2.getRootURL() + __file, $_);"
         + "}");

    CtMethod createNameMethod = ctClass.getDeclaredMethod("createUniquePersistenceUnitName");
    // Declaring __cl as a method-wide local lets the code inserted at entry and the replaced calls
    // below share it, so it must be added before either refers to it.
    createNameMethod.addLocalVariable("__cl", cp.get(ClassLoader.class.getName()));
    // __cl starts as $1's class loader and is replaced by initializationClassloader when that
    // field exists and is non-null.
    createNameMethod.insertBefore("__cl = $1.getClassLoader();" +
                 (JavassistUtil.hasDeclaredField(ctClass, "initializationClassloader") ? 
                     "if (initializationClassloader != null) {" + 
                 "  __cl = initializationClassloader;}" : ""));
    
    createNameMethod.instrument(new ExprEditor() {
           public void edit(MethodCall m) throws CannotCompileException {
              if ("buildPersistenceUnitName".equals(m.getMethodName())) {
                // The (URL, String) form receives two rewritten arguments; any other
                // buildPersistenceUnitName is treated as the three-argument form, with $3 passed
                // through unchanged.
                if (m.getSignature().equals("(Ljava/net/URL;Ljava/lang/String;)Ljava/lang/String;")) {
                  m.replace("{"
                      + "  TransparentPersistenceName name = new TransparentPersistenceName($1, $2, __cl);"
                      + "  $_ = $proceed(name.getRootUrl(), name.getPuName());"
                      + "}");
                }
                else {
                  m.replace("{"
                      + "  TransparentPersistenceName name = new TransparentPersistenceName($1, $2, __cl);"
                      + "  $_ = $proceed(name.getRootUrl(), name.getPuName(), $3);"
                      + "}");
                }
              }
           }
    });
  }
  
  /**
   * NotFoundException from either lookup is caught, so callers get null instead of an exception.
   */
  private CtMethod findPersistenceUnitInfoInArchive(ClassPool cp, CtClass ctClass) {
    try {
      return ctClass.getDeclaredMethod("findPersistenceUnitInfoInArchive", 
        cp.get(new String[] { String.class.getName(), "org.eclipse.persistence.jpa.Archive", Map.class.getName(), 
            "org.eclipse.persistence.internal.jpa.deployment.PersistenceInitializationHelper"})
      );
    } catch (NotFoundException e) {
      try {
        return ctClass.getDeclaredMethod("findPersistenceUnitInfoInArchive", 
          cp.get(new String[] { String.class.getName(), "org.eclipse.persistence.jpa.Archive", Map.class.getName()})
        );
      } catch (NotFoundException e1) {
        return null;
      }
    }
  }
  
  private static boolean hasArchiveBaseClass(ClassPool cp) {
    // getOrNull returns null when the pool cannot find the class, so this reports whether
    // ArchiveBase can be resolved.
    return cp.getOrNull("org.eclipse.persistence.internal.jpa.deployment.ArchiveBase") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Keying the cache on ArchiveBase's presence keeps bytecode built with and without the
    // descriptor-location branch apart.
    return CachingPolicy.keyOnFlags(hasArchiveBaseClass(cp));
  }
}
