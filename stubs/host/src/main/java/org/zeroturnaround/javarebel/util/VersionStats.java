/* Stand-in for the host's SDK: logs the version of a framework once. */
package org.zeroturnaround.javarebel.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  private static final Set<String> reported = Collections.synchronizedSet(new HashSet<String>());
  private final String name;
  private final Object version;

  public VersionStats(String name, Object version) {
    this.name = name;
    this.version = version;
  }

  public void report() {
    if (reported.add(name)) {
      LoggerFactory.getLogger("Host").info("{} {}", name, version);
    }
  }
}
