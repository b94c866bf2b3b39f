/*
 * Replaces the body of the processed class's getJarFileUrls so that the jar URL list is built once
 * through TransparentPersistenceRoots from the class loader, the unit root URL and jarFiles, then
 * cached in jarFileUrls and returned as an unmodifiable view.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.TransparentPersistenceRoots;

/**
 * Makes {@code getJarFileUrls} resolve its URLs through {@link TransparentPersistenceRoots}.
 */
public class SEPersistenceUnitInfoCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected source names Collections without a package, so java.util must be imported into
    // the pool first.
    cp.importPackage("java.net");
    cp.importPackage("java.util");

    // Locking on the instance makes concurrent first calls compute jarFileUrls only once; the
    // read-only wrapper keeps callers from altering the cached list.
    ctClass.getDeclaredMethod("getJarFileUrls").setBody(
      "{" +
      "  synchronized (this) {" +
      "    if (jarFileUrls == null) {" +
      "      jarFileUrls = " + TransparentPersistenceRoots.class.getName() +
                    ".getJarFileUrls(getClassLoader(), persistenceUnitRootUrl, jarFiles);" +
      "    }" +
      "    return Collections.unmodifiableList(jarFileUrls);" +
      "  }" +
      "}"
    );
  }

}
