/*
 * Makes EclipseLink's persistence weaver implement JrPersistenceWeaver, keeps its transform off
 * EclipseLink's own classes, and adds jrUpdate to copy weaving state from a newer weaver.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrPersistenceWeaver;

public class PersistenceWeaverCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.eclipse.persistence.internal.jpa.weaving");
    
    ctClass.addInterface(cp.get(JrPersistenceWeaver.class.getName()));
    // The name is normalised to slashes, so "org.eclipse.persistence.X" and
    // "org/eclipse/persistence/X" both match and return the fifth argument before the original
    // body runs; a null name passes on.
    ctClass.getDeclaredMethod("transform").insertBefore("if ($2 != null && $2.replace('.', '/').startsWith(\"org/eclipse/persistence/\")) {"+
        "  return $5;"+
        "}");
    // A null here means no session field exists; jrUpdate then copies only classDetailsMap, so its
    // source compiles for both layouts.
    CtField session = JavassistUtil.getDeclaredField(ctClass, "session");
    ctClass.addMethod(CtMethod.make(
                          "public void jrUpdate(PersistenceWeaver newer) {"
                          + "  "
                          + (session != null ? "this.session = newer.session;" : "")
                          + "  this.classDetailsMap = newer.classDetailsMap;"
                        + "}", ctClass));
  }

}
