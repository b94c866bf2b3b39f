/*
 * Patches the prepare method of a loaded class with Javassist. As a result, WeblogicJarUtil holds
 * the war's extract directory only while that call runs.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.cbp.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.WeblogicJarUtil;

public class WebAppModuleCBP extends JavassistClassBytecodeProcessor {

    private static final Logger log = LoggerFactory.getLogger("EclipseLink");

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            CtMethod method = ctClass.getDeclaredMethod("prepare");
            // The inserted source is compiled inside prepare, so the name war must resolve in the
            // patched class's scope.
            method.insertBefore("{" +
                "  " + WeblogicJarUtil.class.getName() + ".rememberExtractDir(war.getExtractDir());" +
                "}");
            // The true flag makes this call run as a finally block, so the remembered directory is
            // cleared even when prepare throws.
            method.insertAfter("{" +
                "  " + WeblogicJarUtil.class.getName() + ".forgetExtractDir();" +
                "}", true);
        } catch (Exception e) {
            // Any failure, such as no declared prepare method, is only logged at debug level.
            log.debug("Cannot apply WebAppModuleCBP, seems Weblogic version is 10 or older.");
        }
    }

}
