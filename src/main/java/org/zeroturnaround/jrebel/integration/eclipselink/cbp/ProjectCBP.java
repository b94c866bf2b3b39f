package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes each Project a class event listener. When a class that the project has a descriptor for is
 * reloaded, the queries on that class are flushed from the project's JPQL parse cache, as they were
 * parsed against the class as it was.
 */
public class ProjectCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Javassist compiles the bodies below from source strings; these imports let them use simple
   * class names, and they avoid generics, which that compiler does not take.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.eclipse.persistence.queries");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // The listener reacts to any event type, but only for classes the project has a descriptor
    // for. It drops only queries whose reference class is the reloaded one, so a query rooted on
    // another entity stays cached.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_WEB; }", ctClass));

    // The keys are copied first, so entries can be removed while iterating.
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {"
        + "  if (!getDescriptors().containsKey(clazz)) {"
        + "    return;"
        + "  }"
        + "  Map cache = getJPQLParseCache().getCache();"
        + "  for (Iterator it = new ArrayList(cache.keySet()).iterator(); it.hasNext();) {"
        + "    Object jpql = it.next();"
        + "    Object query = cache.get(jpql);"
        + "    if (query instanceof DatabaseQuery && ((DatabaseQuery) query).getReferenceClass() == clazz) {"
        + "      getJPQLParseCache().remove(jpql);"
        + "      LoggerFactory.getLogger(\"EclipseLink\").info(\"Flushed '{}' of reloaded {} from the JPQL parse cache\", jpql, clazz.getName());"
        + "    }"
        + "  }"
        + "}", ctClass));

    // Only constructors calling super register, so a this(...) chain registers once.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
  }
}
