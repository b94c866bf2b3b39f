/*
 * Stand-in for the host's SDK: a processor that works on a Javassist CtClass, in a ClassPool that
 * sees the target class loader and the processor's own classes.
 */
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  @Override
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    return patch(createClassPool(cl), cl, bytecode);
  }

  ClassPool createClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool(true);
    if (cl != null) {
      cp.insertClassPath(new LoaderClassPath(cl));
    }
    cp.appendClassPath(new LoaderClassPath(getClass().getClassLoader()));
    return cp;
  }

  byte[] patch(ClassPool cp, ClassLoader cl, byte[] bytecode) throws Exception {
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    process(cp, cl, ctClass);
    return ctClass.toBytecode();
  }

  /** A processor that leaves alone the bytes that it has already patched. */
  public ClassBytecodeProcessor withDuplicatePatchingProtection() {
    final Set<ByteBuffer> patched = Collections.synchronizedSet(new HashSet<ByteBuffer>());
    return new ClassBytecodeProcessor() {
      @Override
      public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
        if (patched.contains(ByteBuffer.wrap(bytecode))) {
          return bytecode;
        }
        byte[] result = JavassistClassBytecodeProcessor.this.process(cl, className, bytecode);
        patched.add(ByteBuffer.wrap(result));
        return result;
      }
    };
  }
}
