/*
 * Rewrites the EclipseLink JAXB context class so it follows class reloads. Each constructor that
 * calls super registers the instance as a reload listener, and onClassEvent only sets the
 * reloadHappened flag. Every original non-static method except refreshMetadata first calls
 * jrCheckReload. At most once per check interval, jrCheckReload asks the reloader to check each
 * session descriptor's Java class, and calls refreshMetadata if the flag is set. refreshMetadata
 * clears the flag on entry and sets it again if it throws.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Modifier;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JAXBContextCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The imports let the Java source strings below use short names such as List, Session, Logger
    // and ReloaderFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.eclipse.persistence.jaxb");
    cp.importPackage("org.eclipse.persistence.sessions");
    cp.importPackage("org.eclipse.persistence.descriptors");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"EclipseLink\");", ctClass));
    
    // Cache the configured reload check interval.
    ctClass.addField(CtField.make("private static final int reloadCheckInterval = ConfigurationFactory.getInstance().getCheckInterval();", ctClass));
    // Starts at construction, so the first check waits a full interval. With an interval of 2000
    // and a last check at 10000, a call at 11500 does nothing, while a call at 12001 runs the
    // check because 12000 < 12001.
    ctClass.addField(CtField.make("private volatile long lastReloadCheck = System.currentTimeMillis();", ctClass));
    ctClass.addField(CtField.make("private volatile boolean reloadHappened = false;", ctClass));
    
    // Taken before any method is added, so the loop below leaves jrCheckReload, onClassEvent and
    // priority uninstrumented. A jrCheckReload prefixed with a call to itself would recurse
    // forever.
    CtMethod[] ms = ctClass.getDeclaredMethods();
    
    implementReloadListener(cp, ctClass);

    // Periodically checks descriptor classes for changes and refreshes metadata after a reload.
    ctClass.addMethod(CtNewMethod.make("public void jrCheckReload() {" +
        "  if (lastReloadCheck + reloadCheckInterval < System.currentTimeMillis()) {" +
        "    lastReloadCheck = System.currentTimeMillis();" + 
        "    List sessions = getXMLContext().getSessions();" +
        "    for (Iterator it = sessions.iterator(); it.hasNext();) {" +
        "      Session s = (Session) it.next();" +
        "      List cds = s.getProject().getOrderedDescriptors();" +
        "      for (Iterator it2 = cds.iterator(); it2.hasNext();) {" + 
        "        ReloaderFactory.getInstance().checkAndReload(((ClassDescriptor)it2.next()).getJavaClass());" +
        "      }" +
        "    }" +
        
        "    if (reloadHappened) {" + 
        "      jrLogger.info(\"Refresh metadata in '\" + MiscUtil.identityToString(this) + \"'\");" + 
        "      refreshMetadata();" + 
        "    }" +
        "    lastReloadCheck = System.currentTimeMillis();" +
        "  }" +
        "}", ctClass));
    
    // Throws NotFoundException if refreshMetadata is absent. The flag is cleared before the
    // refresh, so a class reloaded during it is refreshed next time, and set again when the refresh
    // fails, so that it is retried.
    CtMethod cm = ctClass.getDeclaredMethod("refreshMetadata");
    cm.insertBefore("reloadHappened = false;");
    cm.addCatch("{ reloadHappened = true; throw $e; }", cp.get(Throwable.class.getName()));
    
    for (CtMethod m : ms) {
      // Static methods have no instance whose context could be checked. refreshMetadata is skipped
      // because jrCheckReload itself calls it, so a prefix there would re-enter the check from
      // inside a refresh.
      if (!Modifier.isStatic(m.getModifiers()) && !"refreshMetadata".equals(m.getName())) {
        m.insertBefore("jrCheckReload();");
      }
    }
  }

  private void implementReloadListener(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public int priority() { return ClassEventListener.PRIORITY_WEB; }", ctClass));
    
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
    		"  jrLogger.trace(\"Marked context dirty '{}'\", MiscUtil.identityToString(this));" +
    		"  reloadHappened = true;" +
    		"}", 
    		ctClass));
    
    // Only constructors that call super register, so a constructor delegating to this(...) does
    // not register the same instance twice. Registration runs only after the constructor body
    // finishes without throwing.
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");  
      }
    }
  }
}
