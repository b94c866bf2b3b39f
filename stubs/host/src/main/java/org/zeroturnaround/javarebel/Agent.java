/*
 * Stand-in for the host agent (-javaagent). It loads the plug-in jars named in the system property
 * rebel.plugins (separated by the path separator), makes their classes visible to the application
 * class loader and creates each plug-in class that a jar's manifest names (Plugin-Class). For each
 * class loader it meets, it asks each plug-in not yet enabled checkDependencies, and calls preinit
 * once on the first yes. Then it runs the processors registered for each class as it loads, and
 * reloads changed class files (see Reloader).
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class Agent implements ClassFileTransformer {
  private static final Logger log = LoggerFactory.getLogger("Host");
  static Instrumentation instrumentation;

  private final List<Plugin> waiting = new CopyOnWriteArrayList<Plugin>();
  /** Classes that load while this thread processes another one are the host's and plug-ins' own. */
  private final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    Agent agent = new Agent();
    for (String path : System.getProperty("rebel.plugins", "").split(File.pathSeparator)) {
      if (!path.isEmpty()) {
        JarFile jar = new JarFile(path);
        inst.appendToSystemClassLoaderSearch(jar);
        String name = jar.getManifest().getMainAttributes().getValue("Plugin-Class");
        agent.waiting.add((Plugin) Class.forName(name, true, ClassLoader.getSystemClassLoader()).newInstance());
        log.info("Loaded plug-in {} from {}", name, path);
      }
    }
    inst.addTransformer(agent);
    Thread checker = new Thread("host-reload-check") {
      @Override
      public void run() {
        while (true) {
          try {
            Thread.sleep(ConfigurationFactory.getInstance().getCheckInterval());
          } catch (InterruptedException e) {
            return;
          }
          ReloaderFactory.getInstance().checkAll();
        }
      }
    };
    checker.setDaemon(true);
    checker.start();
  }

  @Override
  public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (loader == null || name == null || busy.get() != null) {
      return null;
    }
    busy.set(Boolean.TRUE);
    try {
      if (IntegrationFactory.getInstance().meet(loader)) {
        enable(loader);
      }
      String className = name.replace('/', '.');
      if (redefined == null) {
        ReloaderFactory.getInstance().loaded(loader, className, pd);
      }
      return IntegrationFactory.getInstance().process(loader, className, bytes);
    } finally {
      busy.remove();
    }
  }

  private synchronized void enable(final ClassLoader loader) {
    for (Plugin plugin : waiting) {
      try {
        if (plugin.checkDependencies(loader, new ClassResourceSource() {
          @Override
          public URL getClassResource(String className) {
            return loader.getResource(className.replace('.', '/') + ".class");
          }
        })) {
          waiting.remove(plugin);
          log.info("Enabling {} for {}", plugin.getName(), MiscUtil.identityToString(loader));
          plugin.preinit();
        }
      } catch (Throwable t) {
        log.error("Plug-in {} failed in {}", plugin.getId(), MiscUtil.identityToString(loader), t);
      }
    }
  }
}
