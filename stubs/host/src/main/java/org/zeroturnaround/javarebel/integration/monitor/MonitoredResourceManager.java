/*
 * Stand-in for the host's SDK: the resources (files, class files, jar entries) that a
 * configuration object was built from, with the time stamps of their files on disk. Configuration
 * objects are held weakly.
 */
package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.support.ResourceUtils;

public class MonitoredResourceManager {
  private static final Map<Object, Map<String, Long>> confs = new WeakHashMap<Object, Map<String, Long>>();

  public static synchronized void registerConf(String url, Object conf) {
    Map<String, Long> resources = confs.get(conf);
    if (resources == null) {
      confs.put(conf, resources = new HashMap<String, Long>());
    }
    if (!resources.containsKey(url)) {
      resources.put(url, lastModified(url));
    }
  }

  public static void registerConf(ClassLoader cl, String className, Object conf) {
    URL classFile = cl.getResource(className.replace('.', '/') + ".class");
    if (classFile != null) {
      registerConf(classFile.toString(), conf);
    }
  }

  public static void registerConf(Class<?> klass, Object conf) {
    registerConf(klass.getClassLoader(), klass.getName(), conf);
  }

  public static synchronized boolean confRegistered(String url, Object conf) {
    return confs.containsKey(conf) && confs.get(conf).containsKey(url);
  }

  /** The resources of that conf whose file changed since the previous call for that conf. */
  public static synchronized Set<String> modified(Object conf) {
    Set<String> modified = new LinkedHashSet<String>();
    Map<String, Long> resources = confs.get(conf);
    if (resources != null) {
      for (Map.Entry<String, Long> resource : resources.entrySet()) {
        long now = lastModified(resource.getKey());
        if (now != resource.getValue()) {
          resource.setValue(now);
          modified.add(resource.getKey());
        }
      }
    }
    return modified;
  }

  /** The time stamp of the file behind the URL; a jar: URL stands for its jar file. */
  private static long lastModified(String url) {
    try {
      String file = url.startsWith("jar:") ? url.substring(4, url.indexOf("!/")) : url;
      File f = ResourceUtils.getFile(new URL(file));
      return f == null ? 0 : f.lastModified();
    } catch (Exception e) {
      return 0;
    }
  }
}
