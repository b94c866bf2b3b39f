/* Stand-in for the host's SDK: finds class files without loading them. */
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file of that class, or null. */
  URL getClassResource(String className);
}
