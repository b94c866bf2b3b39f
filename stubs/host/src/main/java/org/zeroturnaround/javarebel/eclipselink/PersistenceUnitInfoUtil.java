/*
 * Stand-in for the host's SDK: the workspace side of a persistence unit root, the directories
 * that the rebel.xml at that root maps.
 */
package org.zeroturnaround.javarebel.eclipselink;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.watcher.Watcher;

public class PersistenceUnitInfoUtil {

  /** Reports once each time class files appear or go in those directories. */
  public static Watcher buildWatcher(URL root) {
    final RebelSource[] dirs = sources(root);
    return new Watcher() {
      private Set<String> seen = classNames(dirs);

      @Override
      public synchronized boolean hasChanged() {
        Set<String> now = classNames(dirs);
        boolean changed = !now.equals(seen);
        seen = now;
        return changed;
      }
    };
  }

  public static Set<String> getRebelClasses(URL root) {
    return classNames(sources(root));
  }

  /** The first of those directories that holds the file, else root. */
  public static URL getRootWithFile(URL root, String file) {
    for (RebelSource source : sources(root)) {
      if (new File(source.getDir(), file).exists()) {
        try {
          return source.getDir().toURI().toURL();
        } catch (MalformedURLException e) {
          throw new IllegalArgumentException(e);
        }
      }
    }
    return root;
  }

  private static RebelSource[] sources(URL root) {
    RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
    return sources == null ? new RebelSource[0] : sources;
  }

  private static Set<String> classNames(RebelSource[] dirs) {
    Set<String> names = new HashSet<String>();
    for (RebelSource dir : dirs) {
      addClassNames(dir.getDir(), "", names);
    }
    return names;
  }

  private static void addClassNames(File dir, String packagePrefix, Set<String> names) {
    File[] files = dir.listFiles();
    for (File f : files == null ? new File[0] : files) {
      if (f.isDirectory()) {
        addClassNames(f, packagePrefix + f.getName() + ".", names);
      } else if (f.getName().endsWith(".class")) {
        names.add(packagePrefix + f.getName().substring(0, f.getName().length() - ".class".length()));
      }
    }
  }
}
