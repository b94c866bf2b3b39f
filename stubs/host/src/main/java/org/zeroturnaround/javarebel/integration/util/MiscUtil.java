/* Stand-in for the host's SDK. */
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  public static ClassLoader getContextClassLoader() {
    return Thread.currentThread().getContextClassLoader();
  }

  /** Returns the previous one. */
  public static ClassLoader setContextClassLoader(ClassLoader cl) {
    ClassLoader old = getContextClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    return old;
  }
}
