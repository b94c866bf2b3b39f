/*
 * Hooks EclipseLink's metadata project so that each annotated entity class and each XML
 * entity-mappings file it takes in is registered with MonitoredResourceManager, together with the
 * persistence unit info. process picks one of two sets of injected bodies through isEclipseLink2,
 * because the accessor and mapping-file APIs differ between the variants. getCachingPolicy reports
 * the same flag.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MetadataProjectCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  /**
   * This is a source fragment, not a logger: it is spliced into injected code with the fully
   * qualified class name, so no import is needed.
   */
  private static final String LOGGER = LoggerFactory.class.getName() + ".getLogger(\"EclipseLink\")";
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.annotation");
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    if (isEclipseLink2(cp)) {
      CtMethod addAccessor = ctClass.getDeclaredMethod("addAccessor");
      // Runs after addAccessor returns normally; a class whose annotations are null or empty is
      // only logged, never registered.
      addAccessor.insertAfter(
        "{"+
        "  if ("+
        "    $1.getJavaClass() != null"+
        "    &&"+
        "    $1.getJavaClass().getAnnotations() != null"+
        "    &&"+
        "    !$1.getJavaClass().getAnnotations().isEmpty()) "+
        "  {"+
        "    " + MonitoredResourceManager.class.getName() + ".registerConf(m_persistenceUnitInfo.getClassLoader(), $1.getJavaClassName(), m_persistenceUnitInfo);"+
        "  } else { " + LOGGER + ".info(\"Skipping '\" + $1.getJavaClassName() + \"' - no annotations\");"+
        "  }"+
        "}");
      
      CtMethod addEntityMappings = ctClass.getDeclaredMethod("addEntityMappings");
      // Registers the mapping file or URL taken from the XMLEntityMappings argument once it has
      // been added.
      addEntityMappings.insertAfter(
        "{ "+
        "  " + MonitoredResourceManager.class.getName() + ".registerConf($1.getMappingFileOrURL(), m_persistenceUnitInfo);"+
        "}");
      
    } else {
      CtMethod addAccessor = ctClass.getDeclaredMethod("addAccessor");
      // Here getJavaClass() is used as a java.lang.Class, and registration takes the class itself
      // rather than its loader and name.
      addAccessor.insertAfter(
        "{"+
        "  Class klass = $1.getJavaClass();"+
        "  Annotation[] as = klass.getAnnotations();"+
        "  if (as != null && as.length > 0) {" +
        "    " + MonitoredResourceManager.class.getName() + ".registerConf(klass, m_persistenceUnitInfo);"+
        "  } else {" + LOGGER + ".info(\"Skipping '\" + klass.getName() + \"' - no annotations\");"+
        "  }"+
        "}");
      
      CtMethod addEntityMappings = ctClass.getDeclaredMethod("addEntityMappings");
      addEntityMappings.insertAfter(
        "{ "+
        "  " + MonitoredResourceManager.class.getName() + ".registerConf($1.getMappingFile(), m_persistenceUnitInfo);"+
        "}");
    }
      
  }

  private boolean isEclipseLink2(ClassPool cp) {
    // detected by XMLEntityMappings having getMappingFileOrURL()
    try {
      // A missing XMLEntityMappings class and a missing getMappingFileOrURL method both raise
      // NotFoundException, so either case yields false.
      CtClass ctClass = cp.get("org.eclipse.persistence.internal.jpa.metadata.xml.XMLEntityMappings");
      ctClass.getDeclaredMethod("getMappingFileOrURL");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(isEclipseLink2(cp));
  }

}
