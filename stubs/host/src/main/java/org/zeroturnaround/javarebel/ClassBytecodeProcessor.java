/* Stand-in for the host's SDK: changes the bytes of a class as it loads. */
package org.zeroturnaround.javarebel;

public interface ClassBytecodeProcessor {
  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
