/*
 * Patches the EclipseLink metadata processor class as it loads, so that extra classes and
 * mapping-file roots supplied by a JrPersistenceUnitInfo join the normal metadata pass. The
 * constructor gets a one-time loader call. initPersistenceUnitClasses gets its class-name list
 * extended and its managed-class lookup logged. Every loadMappingFiles overload and
 * loadStandardMappingFiles get the persistence unit root URL rewritten per mapping file. Javassist
 * compiles each snippet inside its target method, so names such as m_loader, m_project,
 * persistenceUnitInfo, mappingFile and ormXMLFile must resolve there, or process fails with
 * CannotCompileException.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtBehavior;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class MetadataProcessorCBP extends CacheAwareJavassistClassBytecodeProcessor {
  
  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected snippets use simple names such as LoggerFactory and MiscUtil;
    // without them Javassist cannot compile the replacements.
    cp.importPackage("java.net");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // let the loader load a class once right after construction
    CtBehavior constructor = ctClass.getDeclaredConstructors()[0];
    // Only the first declared constructor gets this call, and the null check skips it when
    // m_loader is unset.
    constructor.insertAfter("if (m_loader != null) {"
                            + "  m_loader.loadClass(Object.class.getName());"
                            + "}");
    
    // hooks to discover paths
    {
      CtBehavior initPersistenceUnitClasses = ctClass.getDeclaredMethod("initPersistenceUnitClasses");
      initPersistenceUnitClasses.instrument(new ExprEditor() {
        // The flag lasts for the whole pass over the method, so getClassNamesFromURL calls before
        // the first excludeUnlistedClasses call in bytecode order stay untouched and every later
        // one is replaced.
        boolean found;
        public void edit(MethodCall m) throws CannotCompileException {
          if ("excludeUnlistedClasses".equals(m.getMethodName())) {
            found = true;
          }
          // The original list is kept, and only for a JrPersistenceUnitInfo is its
          // getRebelClasses() appended to it.
          if (found && "getClassNamesFromURL".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);"
                    + "if (persistenceUnitInfo instanceof " + JrPersistenceUnitInfo.class.getName() + "){"
                    + "  $_.addAll((("+JrPersistenceUnitInfo.class.getName()+")persistenceUnitInfo).getRebelClasses());"
                    + "}");
          } else if ("getManagedClassNames".equals(m.getMethodName())) {
            // This branch ignores the flag: every getManagedClassNames call keeps its result and
            // logs it with the receiver's identity.
            m.replace("$_ = $proceed($$);"
                + "LoggerFactory.getLogger(\"EclipseLink\").info(\"Got {} from PUI {}\", $_, MiscUtil.identityToString($0));");
          }
        }
      });
    }
    {
      // Covers every overload of that name; if there are none, nothing is patched.
      for (CtMethod m : ctClass.getDeclaredMethods("loadMappingFiles")) {
        m.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getPersistenceUnitRootUrl".equals(m.getMethodName())) {
              m.replace("$_ = $proceed($$);"
                      + "if (m_project.getPersistenceUnitInfo() instanceof " + JrPersistenceUnitInfo.class.getName() + "){"
                      + "  $_ = (("+JrPersistenceUnitInfo.class.getName()+") m_project.getPersistenceUnitInfo()).getRootWithFile($_, mappingFile);"
                      + "}");
            }
          }
        });
      }
    }
    {
      CtBehavior loadStandardMappingFiles = ctClass.getDeclaredMethod("loadStandardMappingFiles");
      loadStandardMappingFiles.instrument(new ExprEditor() {
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getPersistenceUnitRootUrl".equals(m.getMethodName())) {
            m.replace("$_ = $proceed($$);"
                    + "if (m_project.getPersistenceUnitInfo() instanceof " + JrPersistenceUnitInfo.class.getName() + "){"
                    + "  $_ = (("+JrPersistenceUnitInfo.class.getName()+") m_project.getPersistenceUnitInfo()).getRootWithFile($_, ormXMLFile);"
                    + "}");
          }
        }
      });
    }
  }

}
