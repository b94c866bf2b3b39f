/* Stand-in for the host's SDK. */
package org.zeroturnaround.javarebel.watcher;

public interface Watcher {
  /** True once after each change that it watches for. */
  boolean hasChanged();
}
