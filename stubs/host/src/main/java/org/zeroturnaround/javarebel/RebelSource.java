/* Stand-in for the host's SDK: one workspace directory that a rebel.xml maps. */
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {
  private final File dir;

  RebelSource(File dir) {
    this.dir = dir;
  }

  public File getDir() {
    return dir;
  }
}
