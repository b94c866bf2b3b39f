/* Stand-in for the host's SDK: a server's persistence unit that knows its workspace directories. */
package org.zeroturnaround.javarebel.eclipselink;

import java.net.URL;
import java.util.Set;

import org.zeroturnaround.javarebel.watcher.Watcher;

public interface JrPersistenceUnitInfo {
  Watcher buildWatcher();

  Set<String> getRebelClasses();

  URL getRootWithFile(URL root, String file);
}
