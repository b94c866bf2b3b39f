/*
 * Stand-in for the host's SDK: the processors that plug-ins register, the class loaders that the
 * host has met, and the workspace resources that rebel.xml files map.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Integration {
  private static final Logger log = LoggerFactory.getLogger("Host");
  private final Map<String, List<ClassBytecodeProcessor>> processors = new ConcurrentHashMap<String, List<ClassBytecodeProcessor>>();
  private final Map<ClassLoader, Boolean> metLoaders = Collections.synchronizedMap(new WeakHashMap<ClassLoader, Boolean>());

  /**
   * The processor runs on that class in every class loader; the loader given is the one that sees
   * the processor's own classes, which JavassistClassBytecodeProcessor finds by itself.
   */
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(className, processor);
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      processors.putIfAbsent(className, new CopyOnWriteArrayList<ClassBytecodeProcessor>());
      list = processors.get(className);
    }
    list.add(processor);
  }

  /**
   * The host destroys a class loader when its server undeploys it; a plain JVM undeploys nothing,
   * so this host never calls the listener.
   */
  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
  }

  /** A class loader is registered until the host destroys it, which this host never does. */
  public boolean isRegisteredClassLoader(ClassLoader cl) {
    return true;
  }

  /** The files of that name in the workspace directories of the rebel.xml files that cl sees. */
  public Enumeration<URL> getTransparentResources(ClassLoader cl, String name) {
    List<URL> found = new ArrayList<URL>();
    try {
      for (URL rebelXml : Collections.list(cl.getResources("rebel.xml"))) {
        for (RebelSource source : RebelXmlIntegrationFactory.read(rebelXml)) {
          File file = new File(source.getDir(), name);
          if (file.exists()) {
            found.add(file.toURI().toURL());
          }
        }
      }
    } catch (Exception e) {
      log.warn("Could not list the workspace resources {}", name, e);
    }
    return Collections.enumeration(found);
  }

  /** True the first time the host meets that loader. */
  boolean meet(ClassLoader cl) {
    return metLoaders.put(cl, Boolean.TRUE) == null;
  }

  /** The bytes after each processor of that class, in registration order; null where none changed them. */
  byte[] process(ClassLoader cl, String className, byte[] bytes) {
    List<ClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      return null;
    }
    byte[] result = bytes;
    for (ClassBytecodeProcessor processor : list) {
      try {
        result = processor.process(cl, className, result);
      } catch (Throwable t) {
        log.error("Processing {} failed, it loads unchanged", className, t);
        return null;
      }
    }
    return result;
  }
}
