/*
 * Instruments a class so that each public instance method first asks its JAXB context, when one
 * exists, to check for reloaded classes. The empty jrCheckReload added to the context class gives
 * the inserted call something to compile against.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBCheckerCBP  extends JavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtClass jaxbContext = cp.get("org.eclipse.persistence.jaxb.JAXBContext");
    jaxbContext.addMethod(CtNewMethod.make("public void jrCheckReload() {}", jaxbContext));

    for (CtMethod m : ctClass.getDeclaredMethods()) {
      // getJaxbContext is skipped because the inserted prefix calls it, so instrumenting it would
      // recurse without end.
      if (!Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()) && !"getJaxbContext".equals(m.getName())) {
        m.insertBefore("if (getJaxbContext() != null)  getJaxbContext().jrCheckReload();");
      }
    }
  }
}
