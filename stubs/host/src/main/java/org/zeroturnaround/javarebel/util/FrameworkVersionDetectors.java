/* Stand-in for the host's SDK. */
package org.zeroturnaround.javarebel.util;

public class FrameworkVersionDetectors {
  /** The specification version in the manifest of the class's package, or null. */
  public static String byPackageSpec(Class<?> klass) {
    Package p = klass.getPackage();
    return p == null ? null : p.getSpecificationVersion();
  }
}
