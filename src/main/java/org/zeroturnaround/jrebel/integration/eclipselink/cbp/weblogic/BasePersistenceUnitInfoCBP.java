/*
 * Rewrites the BasePersistenceUnitInfo bytecode with Javassist as the class is loaded. The
 * jarFileUrls field loses its final modifier so that code appended to createJarFileUrls can
 * replace the list with the result of WeblogicJarUtil.fixJarFiles, which is passed the
 * descriptor's jar names and the loader field cl. The class is then made to implement
 * JrPersistenceUnitInfo through three added methods that hand the unit root URL, or a given root,
 * to PersistenceUnitInfoUtil.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.eclipselink.PersistenceUnitInfoUtil;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.WeblogicJarUtil;

/**
 * Modifies BasePersistenceUnitInfo
 */
public class BasePersistenceUnitInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// These imports let the added method sources use the short names URL and Set, which
		// CtMethod.make resolves through the class pool.
		cp.importPackage("java.net");
		cp.importPackage("java.util");

		// Removes final modifier from "jarFileUrls" field
		JavassistUtil.removeFinalModifer(ctClass, "jarFileUrls");

		// fixing broken jars lookup in createJarFileUrls()
		ctClass.getDeclaredMethod("createJarFileUrls").insertAfter("{" +
				"  jarFileUrls = " + WeblogicJarUtil.class.getName() + ".fixJarFiles(jarFileUrls, dd.getJarFiles(), cl);" +
				"}");

		// Adds JrPersistenceUnitInfo interface into BasePersistenceUnitInfo
		ctClass.addInterface(cp.get(JrPersistenceUnitInfo.class.getName()));

		// The added methods call getPersistenceUnitRootUrl on the instance, so each one works on
		// the root this unit info already holds.
		ctClass.addMethod(CtMethod.make(
				"public " + Watcher.class.getName() + " buildWatcher() {" +
						"  return " + PersistenceUnitInfoUtil.class.getName() + ".buildWatcher(getPersistenceUnitRootUrl());" +
						"}", ctClass
		));

		ctClass.addMethod(CtMethod.make(
				"public Set getRebelClasses() {" +
						"  return " + PersistenceUnitInfoUtil.class.getName() + ".getRebelClasses(getPersistenceUnitRootUrl());" +
						"}", ctClass
		));

		ctClass.addMethod(CtMethod.make(
				"public URL getRootWithFile(URL root, String file) {" +
						"  return " + PersistenceUnitInfoUtil.class.getName() + ".getRootWithFile(root, file);" +
						"}", ctClass
		));
	}
}
