/* Stand-in for the host's SDK: a version cut to major.minor. */
package org.zeroturnaround.javarebel.util;

public class MajorMinorOnlyFrameworkVersion {
  private final String version;

  public MajorMinorOnlyFrameworkVersion(String version) {
    String[] parts = version == null ? new String[0] : version.split("\\.");
    this.version = parts.length > 1 ? parts[0] + "." + parts[1] : version;
  }

  @Override
  public String toString() {
    return String.valueOf(version);
  }
}
