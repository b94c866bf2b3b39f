/*
 * Instruments EclipseLink's entity manager class so that it implements JrEntityManager and holds a
 * reloader. Most of its public instance methods first ask the reloader to check and reload.
 * jrReset copies state from another instance of the same class and reinitializes from that
 * instance's properties. The reloader is set and read through the added accessors.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselink.EntityManagerReloader;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManager;

public class EntityManagerImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      cp.importPackage(EntityManagerReloader.class.getName());
      cp.importPackage(JrEntityManager.class.getName());
      
      ctClass.addInterface(cp.get(JrEntityManager.class.getName()));
      // Being transient, the reloader is left out of the manager's serialized form.
      ctClass.addField(CtField.make("private transient EntityManagerReloader jrReloader;", ctClass));
      
      // getDeclaredMethods covers only methods declared in this class; isOpen, verifyOpen, close,
      // lock and getActivePersistenceContext are excluded, as are static and non-public methods.
      for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (!(m.getName().equals("isOpen") || m.getName().equals("verifyOpen") || m.getName().equals("close") || m.getName().equals("lock") ||
                  m.getName().equals("getActivePersistenceContext")) && Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
              try {
                // If one method fails to compile, a warning is logged and that method is left
                // unchanged, while the rest of the class is still processed.
                m.insertBefore("if (jrReloader != null) {  jrReloader.checkAndReload();}");
              } catch (CannotCompileException e) {
                LoggerFactory.getLogger("EclipseLink").warn("Problem in EntityManagerImpl of adding reload check before {} : {}", m.getName(), e.getMessage());
              }
          }
      }
      
      // Copies every non-static, non-final field but the reloader, which stays with this manager.
      // Final fields cannot be reassigned and keep their current values.
      StringBuilder sb = new StringBuilder();
      // jrReloader is already declared at this point, which is why its name has to be filtered
      // out.
      for (CtField f : ctClass.getDeclaredFields()) {
          if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !"jrReloader".equals(f.getName())) {
              sb.append(f.getName()).append(" = other.").append(f.getName()).append(";");
          }
      }
      // backFill must be of this same class for the cast to succeed; once the fields are copied,
      // initialize runs again with the other manager's properties.
      ctClass.addMethod(CtNewMethod.make("public void jrReset(JrEntityManager backFill) {"
              + "  " + ctClass.getName() + " other = (" + ctClass.getName() + ")backFill;"
              + "  " + sb.toString()
              + "  initialize(other.properties);" 
              + "}", ctClass));

      ctClass.addMethod(CtNewMethod.make("public void jrSetEntityManagerReloader(EntityManagerReloader reloader) {"
              + "  this.jrReloader = reloader;" + "}", ctClass));
      // This getter returns null until jrSetEntityManagerReloader has been called.
      ctClass.addMethod(CtNewMethod.make("public EntityManagerReloader jrGetEntityManagerReloader() {"
              + "  return this.jrReloader;" + "}", ctClass));
  } 
}
