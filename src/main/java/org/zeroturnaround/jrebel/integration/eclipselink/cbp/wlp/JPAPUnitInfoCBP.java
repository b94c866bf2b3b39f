/*
 * Rewrites the JPAPUnitInfo bytecode with Javassist. It adds a jrFix helper, and that helper's
 * body depends on whether WSJPAUrlUtils is visible in the class pool. Three further methods make
 * the class implement JrPersistenceUnitInfo, and each passes its URL through jrFix before
 * delegating to PersistenceUnitInfoUtil. Each processException call inside createEMFactory is also
 * preceded by an error log. Because the generated bytecode varies with that single lookup, the
 * caching policy keys cached results on the same flag.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp.wlp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.eclipselink.PersistenceUnitInfoUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.watcher.Watcher;

/**
 * Modifies JPAPUnitInfo class
 */
public class JPAPUnitInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    // This package import lets the code injected into createEMFactory name LoggerFactory without
    // qualification.
    cp.importPackage("org.zeroturnaround.javarebel");

    // jrFix is added before the methods that call it, because CtMethod.make compiles each body
    // against the class as it stands at that moment.
    if (!hasWsJpaUrlUtilsClass(cp)) {
      // no WSJPAUrlUtils available, urls are used as they are
      ctClass.addMethod(CtMethod.make(
          "public URL jrFix(URL url) {" +
              "  return url;" +
              "}", ctClass
      ));
    } else {
      // wsjpa urls are unwrapped to their embedded url
      cp.importPackage("com.ibm.ws.jpa.container.osgi.internal.url");

      // A root whose protocol is "wsjpa", in any letter case, is replaced by the URL it embeds.
      // Other protocols, such as file or jar, pass through unchanged.
      ctClass.addMethod(CtMethod.make(
          "public URL jrFix(URL url) {" +
              "  if (url.getProtocol().equalsIgnoreCase(\"wsjpa\"))" +
              "    return WSJPAUrlUtils.extractEmbeddedURL(url);" +
              "  return url;" +
              "}", ctClass
      ));
    }

    // Adds JrPersistenceUnitInfo interface into JPAPUnitInfo class
    ctClass.addInterface(cp.get(JrPersistenceUnitInfo.class.getName()));

    ctClass.addMethod(CtMethod.make(
        "public " + Watcher.class.getName() + " buildWatcher() {" +
            "  URL url = jrFix(getPersistenceUnitRootUrl());" +
            "  return " + PersistenceUnitInfoUtil.class.getName() + ".buildWatcher(url);" +
            "}", ctClass
    ));

    ctClass.addMethod(CtMethod.make(
        "public Set getRebelClasses() {" +
            "  URL url = jrFix(getPersistenceUnitRootUrl());" +
            "  return " + PersistenceUnitInfoUtil.class.getName() + ".getRebelClasses(url);" +
            "}", ctClass
    ));

    // When the helper returns the unwrapped root itself, the original root is returned instead.
    // The caller therefore gets back exactly the URL it passed in unless a root specific to the
    // file was found.
    ctClass.addMethod(CtMethod.make(
        "public URL getRootWithFile(URL root, String file) {" +
            "  URL url = jrFix(root);" +
            "  URL result = " + PersistenceUnitInfoUtil.class.getName() + ".getRootWithFile(url, file);" +
            "  if (url.equals(result))" +
            "    result = root;" +
            "  return result;" +
            "}", ctClass
    ));

    ctClass.getDeclaredMethod("createEMFactory").instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        if ("processException".equals(m.getMethodName())) {
          // $1 is the exception handed to processException, and the log line reads the fields
          // ivProviderClassName and ivArchivePuId of the instrumented class. The original call
          // still runs through $proceed($$), and $_ receives its result, so behaviour is unchanged
          // apart from the added log entry.
          m.replace("LoggerFactory.getLogger(\"EclipseLink\").error(\"createEMFactory failure in \" + ivProviderClassName  + \" \" + ivArchivePuId.getPuName() + \": \" + $1, $1);" +
              "$_ = $proceed($$);"
          );
        }
      }
    });
  }

  private static boolean hasWsJpaUrlUtilsClass(ClassPool cp) {
    return cp.getOrNull("com.ibm.ws.jpa.container.osgi.internal.url.WSJPAUrlUtils") != null;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Uses the same check as process, so a class transformed with one jrFix body is not reused
    // from the cache where the other body applies.
    return CachingPolicy.keyOnFlags(hasWsJpaUrlUtilsClass(cp));
  }
}
