package org.zeroturnaround.jrebel.integration.eclipselink.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * 
 * Ensure you are having any loggers set up if you need to read genuine
 * the log from eclipse link session.
 * 
 * 
 */
public class DefaultSessionLogCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private final static String LOGGER = LoggerFactory.class.getName() + ".getLogger(\"EclipseLink\")";

  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {
    // Every writeMessage call first echoes its first argument at info level to the "EclipseLink"
    // logger, so session output appears even when no EclipseLink logger is set up.
    ctClass.getDeclaredMethod("writeMessage").insertBefore(LOGGER + ".info(\"log: \" + $1);");
  }
}
