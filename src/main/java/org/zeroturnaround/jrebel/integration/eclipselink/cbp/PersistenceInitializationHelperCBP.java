/*
 * Lets EclipseLink's persistence initialization helper take an override class loader. It adds the
 * JrPersistenceInitializationHelper interface, a jrClassLoader field with its setter, and a
 * rewrite of getClassLoader so that each getContextClassLoader call inside it yields the stored
 * loader when one is set.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrPersistenceInitializationHelper;

public class PersistenceInitializationHelperCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addInterface(cp.get(JrPersistenceInitializationHelper.class.getName()));
    ctClass.addField(CtField.make("private ClassLoader jrClassLoader;", ctClass));
    ctClass.addMethod(
      CtNewMethod.make("public void jrSetClassLoader(ClassLoader cl){"
          + "  jrClassLoader = cl;"
          + "}", ctClass));
    // A null field falls back to the original context lookup, so jrSetClassLoader(null) restores
    // the unpatched behaviour; PersistenceProviderCBP forwards its loader through this setter.
    ctClass.getDeclaredMethod("getClassLoader").instrument(
      new JavassistUtil.MethodCallReplaceEditor("getContextClassLoader", "{"
                                 + "  if (jrClassLoader != null) {"
                                 + "    $_ = jrClassLoader;"
                                 + "  }"
                                 + "  else {"
                                 + "    $_ = $proceed($$);"
                                 + "  }"
                                 + "}"));
  }
}
