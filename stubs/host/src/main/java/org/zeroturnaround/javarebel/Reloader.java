/*
 * Stand-in for the host's class reloading. Classes loaded from a directory (not a jar) are
 * reloadable: when such a class file changes on disk, the host redefines the class from the new
 * bytes and tells the listeners. It checks on checkAndReload and, in a daemon thread, every check
 * interval, after the before-reload checks have run. A change the JVM refuses is logged.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.nio.file.Files;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class Reloader {
  private static final Logger log = LoggerFactory.getLogger("Host");

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();
  /** Held weakly: a check lives as long as whatever it serves. */
  private final Set<Runnable> beforeReloadChecks = Collections.synchronizedSet(WeakUtil.<Runnable>createWeakHashSet());
  /** By defining loader and class name, the class files of the reloadable classes. */
  private final Map<ClassLoader, Map<String, ClassFile>> classFiles = new WeakHashMap<ClassLoader, Map<String, ClassFile>>();

  private static class ClassFile {
    final File file;
    long stamp;

    ClassFile(File file) {
      this.file = file;
      this.stamp = file.lastModified();
    }
  }

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
    listeners.sort((a, b) -> b.priority() - a.priority());
  }

  public void addBeforeReloadCheck(Runnable check) {
    beforeReloadChecks.add(check);
  }

  /** A reload holds this object's lock, so this returns once none is in progress. */
  public synchronized void waitForReload() {
  }

  public boolean isReloadableClass(Class<?> klass) {
    return classFile(klass) != null;
  }

  /** Reloads the class if its class file changed; true if it did. */
  public boolean checkAndReload(Class<?> klass) {
    return reload(klass, classFile(klass));
  }

  private ClassFile classFile(Class<?> klass) {
    synchronized (classFiles) {
      Map<String, ClassFile> files = classFiles.get(klass.getClassLoader());
      return files == null ? null : files.get(klass.getName());
    }
  }

  /** Called by the agent for each class that a class loader defines. */
  void loaded(ClassLoader loader, String className, ProtectionDomain pd) {
    CodeSource cs = pd == null ? null : pd.getCodeSource();
    File dir = cs == null || cs.getLocation() == null ? null : ResourceUtils.getFile(cs.getLocation());
    if (dir != null && dir.isDirectory()) {
      synchronized (classFiles) {
        Map<String, ClassFile> files = classFiles.get(loader);
        if (files == null) {
          classFiles.put(loader, files = new HashMap<String, ClassFile>());
        }
        files.put(className, new ClassFile(new File(dir, className.replace('.', '/') + ".class")));
      }
    }
  }

  private synchronized boolean reload(Class<?> klass, ClassFile classFile) {
    if (classFile == null || classFile.file.lastModified() == classFile.stamp) {
      return false;
    }
    classFile.stamp = classFile.file.lastModified();
    try {
      Agent.instrumentation.redefineClasses(new ClassDefinition(klass, Files.readAllBytes(classFile.file.toPath())));
    } catch (Throwable t) {
      log.error("Could not reload {}: {}", klass.getName(), t);
      return false;
    }
    log.info("Reloaded {}", klass.getName());
    ReloadedClassCollector.reloaded(klass);
    for (ClassEventListener listener : listeners) {
      try {
        listener.onClassEvent(ClassEventListener.EVENT_RELOADED, klass);
      } catch (Throwable t) {
        log.error(t);
      }
    }
    return true;
  }

  /** The daemon thread's work, once every check interval. */
  void checkAll() {
    List<Runnable> checks;
    synchronized (beforeReloadChecks) {
      checks = new ArrayList<Runnable>(beforeReloadChecks);
    }
    for (Runnable check : checks) {
      try {
        check.run();
      } catch (Throwable t) {
        log.error(t);
      }
    }
    Map<ClassLoader, Map<String, ClassFile>> all;
    synchronized (classFiles) {
      all = new HashMap<ClassLoader, Map<String, ClassFile>>();
      for (Map.Entry<ClassLoader, Map<String, ClassFile>> e : classFiles.entrySet()) {
        all.put(e.getKey(), new HashMap<String, ClassFile>(e.getValue()));
      }
    }
    for (Map.Entry<ClassLoader, Map<String, ClassFile>> e : all.entrySet()) {
      for (Map.Entry<String, ClassFile> file : e.getValue().entrySet()) {
        if (file.getValue().file.lastModified() != file.getValue().stamp) {
          try {
            reload(Class.forName(file.getKey(), false, e.getKey()), file.getValue());
          } catch (Throwable t) {
            log.warn("Could not find {} to reload it", file.getKey(), t);
          }
        }
      }
    }
  }
}
