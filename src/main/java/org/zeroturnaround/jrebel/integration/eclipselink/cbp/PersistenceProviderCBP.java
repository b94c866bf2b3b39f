/*
 * Patches EclipseLink's JPA persistence provider so that both kinds of EntityManagerFactory it
 * creates come back wrapped by EntityManagerFactoryWrapper. process first imports the packages the
 * injected code names and adds a static logger. It then wraps the result of
 * createEntityManagerFactory(String, Map), makes the class implement JrPersistenceProvider, and
 * patches the container factory method chosen by is260OrNewer. The JrPersistenceProvider step adds
 * bridge methods to the provider's own create methods, plus a loader setter that either stores the
 * loader or forwards it to the helper patched by PersistenceInitializationHelperCBP.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.EntityManagerFactoryWrapper;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrPersistenceInitializationHelper;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrPersistenceProvider;

/**
 * Weaves actual EntityManagerFactory instance with reload functionality using
 * JrEntityManagerFactory and works with EntityManagerFactoryWrapper to return wrapped
 * version from public API.
 */
public class PersistenceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("java.net");
    // Imports the package that declares createEntityManagerFactory's return type and its spi
    // subpackage, so injected code can name EntityManagerFactory and PersistenceUnitInfo without
    // fixing their package.
    cp.importPackage(ctClass.getDeclaredMethod("createEntityManagerFactory").getReturnType().getPackageName());
    cp.importPackage(ctClass.getDeclaredMethod("createEntityManagerFactory").getReturnType().getPackageName()+".spi");
    cp.importPackage("org.eclipse.persistence.internal.jpa");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.jrebel.integration.eclipselink.helper");
    
    // Added as a static field so the rewritten getClassLoader can call jrLog.trace.
    ctClass.addField(CtField.make("private static final Logger jrLog = LoggerFactory.getLogger(\"EclipseLink\");", ctClass));
    
    // Javassist also accepts a fully qualified class name here, which makes that one interface
    // usable by simple name in the jrSetClassLoader cast.
    cp.importPackage(JrPersistenceInitializationHelper.class.getName());
    
    //<Native EntityManagerFactory>
    patchCreateEntityManagerFactory(cp, ctClass);
    
    implementJrPersistenceProvider(cp, ctClass);
    //</Native EntityManagerFactory>
    
    //<Container EntityManagerFactory>
    if (is260OrNewer(ctClass)) {
      patchCreateContainerEntityManagerFactory(cp, ctClass.getDeclaredMethod("createContainerEntityManagerFactoryImpl"));
    } else {
      patchCreateContainerEntityManagerFactory(cp, ctClass.getDeclaredMethod("createContainerEntityManagerFactory"));
    }
    //</Container EntityManagerFactory>    
  }

  private void patchCreateEntityManagerFactory(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod createEMFMethod = ctClass
        .getDeclaredMethod("createEntityManagerFactory", cp.get(new String[] {String.class.getName(), Map.class.getName()}));
    // A null result passes through. Otherwise the factory is cast to JrEntityManagerFactory to
    // read its persistence unit's class loader, which goes to wrapNative with the provider and
    // both original arguments.
    createEMFMethod.insertAfter("if ($_ != null) {"
        + "  $_ = (EntityManagerFactory) " + EntityManagerFactoryWrapper.class.getName()
            + ".wrapNative($0, $_, "
            + "    ((JrEntityManagerFactory)$_).getSetupImpl().getPersistenceUnitInfo().getClassLoader(), $1, $2);"
        + "}");
  }

  private void patchCreateContainerEntityManagerFactory(ClassPool cp, CtMethod createContainerEMFactory) throws NotFoundException, CannotCompileException {
    // __cl must be declared before insertBefore fills it from the PersistenceUnitInfo argument,
    // because the buildPersistenceUnitName replacements below read it later in the same body.
    createContainerEMFactory.addLocalVariable("__cl", cp.get(ClassLoader.class.getName()));
    createContainerEMFactory.insertBefore("__cl = $1.getClassLoader();");
    // There is no null check on this path, so whatever the method returns goes to wrapContainer
    // with both arguments.
    createContainerEMFactory.insertAfter("$_ = (EntityManagerFactory) " + EntityManagerFactoryWrapper.class.getName()+ ".wrapContainer($0, $_, $1, $2);");
    createContainerEMFactory.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("buildPersistenceUnitName".equals(m.getMethodName())) {
          // For the (URL, String) variant, both arguments are rewritten through
          // TransparentPersistenceName; any other overload keeps its third argument as is.
          if (m.getSignature().equals("(Ljava/net/URL;Ljava/lang/String;)Ljava/lang/String;")) {
            m.replace(
                  "{"
                + "  TransparentPersistenceName name = new TransparentPersistenceName($1, $2, __cl);"
                + "  $_ = $proceed(name.getRootUrl(), name.getPuName());"
                + "}");
          } else {
            m.replace(
                  "{"
                + "  TransparentPersistenceName name = new TransparentPersistenceName($1, $2, __cl);"
                + "  $_ = $proceed(name.getRootUrl(), name.getPuName(), $3);"
                + "}");
          }
        }
      }
    });
  }
  
  private void implementJrPersistenceProvider(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrPersistenceProvider.class.getName()));
    // Three layouts are handled. A provider with its own getClassLoader stores the loader in a new
    // field that wins over the thread context loader when non-null. One with an
    // initializationHelper field forwards the loader to it. Anything else stops processing with
    // CannotCompileException.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "getClassLoader")) {
      ctClass.addField(CtField.make("private ClassLoader jrClassLoader;", ctClass));
      ctClass.addMethod(
        CtNewMethod.make("public void jrSetClassLoader(ClassLoader cl){"
            + "  jrClassLoader = cl;"
            + "}", ctClass));
      ctClass.getDeclaredMethod("getClassLoader").instrument(
        new JavassistUtil.MethodCallReplaceEditor("getContextClassLoader", "{"
            + "  if (jrClassLoader != null) {"
            + "    jrLog.trace(\"Using stored classLoader {} to recreate EntityManagerFactory\", jrClassLoader);"
            + "    $_ = jrClassLoader;"
            + "  }"
            + "  else {"
            + "    $_ = $proceed($$);"
            + "  }"
            + "}"));
    } else if (JavassistUtil.hasDeclaredField(ctClass, "initializationHelper")) {
      ctClass.addMethod(
        CtNewMethod.make("public void jrSetClassLoader(ClassLoader cl){"
            + "  ((JrPersistenceInitializationHelper) initializationHelper).jrSetClassLoader(cl);"
            + "}", ctClass));      
    } else {
      throw new CannotCompileException("Assumptions do not hold for " + ctClass.getName());
    }
    // $$ forwards emName and map unchanged to the provider's own method, whose result is cast to
    // JrEntityManagerFactory.
    ctClass.addMethod(
      CtNewMethod.make("public JrEntityManagerFactory jrCreateEntityManagerFactory(String emName, Map map) {"
        + "  return (JrEntityManagerFactory) createEntityManagerFactory($$);"
        + "}", ctClass));
    // The Object parameter is cast to PersistenceUnitInfo, so passing any other type throws
    // ClassCastException.
    ctClass.addMethod(
      CtNewMethod.make("public JrEntityManagerFactory jrCreateContainerEntityManagerFactory(Object persistenceUnitInfo, Map map) {"
        + "  return (JrEntityManagerFactory) createContainerEntityManagerFactory((PersistenceUnitInfo) persistenceUnitInfo, map);"
        + "}", ctClass));
  }

  private boolean is260OrNewer(CtClass ctClass) {
    // Whether createContainerEntityManagerFactoryImpl exists decides which method gets the
    // container patch in process.
    return JavassistUtil.hasDeclaredMethod(ctClass, "createContainerEntityManagerFactoryImpl");
  }

}
