/*
 * Records the original persistence roots found by EclipseLink's persistence unit processor. It
 * passes the archives returned by findPersistenceArchives, the class loader and the descriptor
 * path to TransparentPersistenceRoots, and it logs each persistence.xml source before parsing.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.TransparentPersistenceRoots;

public class PersistenceUnitProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    //store original URL roots
    try {
      CtMethod m = findPersistenceArchives24(cp, ctClass);
      // If this (ClassLoader, String) overload is missing, the NotFoundException leads to the
      // one-argument overload with the fixed path "META-INF/persistence.xml"; if neither exists,
      // the second NotFoundException leaves process.
      m.insertAfter(TransparentPersistenceRoots.class.getName() + ".storeTransparentRoots($_, $1, $2);");
    } catch (NotFoundException e) {
      // older variant without the descriptor path argument
      CtMethod m2 = findPersistenceArchives20(cp, ctClass);
      m2.insertAfter(TransparentPersistenceRoots.class.getName() + ".storeTransparentRoots($_, $1, \"META-INF/persistence.xml\");");
    }
    try {
      CtMethod m = ctClass.getDeclaredMethod("processPersistenceXML");
      // Logs the first argument of processPersistenceXML before its body runs.
      m.insertBefore("LoggerFactory.getLogger(\"EclipseLink\").info(\"Parse data from {}\", $1);");
    } catch (NotFoundException e) {
      //it's ok, just logging
    }
    
  }

  /**
   * The parameter lists given to getDeclaredMethod match an overload exactly, so any other
   * signature counts as missing.
   */
  private CtMethod findPersistenceArchives24(ClassPool cp, CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredMethod("findPersistenceArchives", cp.get(new String[] {ClassLoader.class.getName(), String.class.getName()}));
  }

  private CtMethod findPersistenceArchives20(ClassPool cp, CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredMethod("findPersistenceArchives", cp.get(new String[] {ClassLoader.class.getName()}));
  }
  
}
