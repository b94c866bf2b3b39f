/* Stand-in for the host's SDK: the classes reloaded since a key last asked, keys held weakly. */
package org.zeroturnaround.javarebel.reloadinfo;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class ReloadedClassCollector {
  private static final Map<Object, Map<Class<?>, Integer>> pending = new WeakHashMap<Object, Map<Class<?>, Integer>>();

  /** A new map whose keys are the classes reloaded since that key's previous call, with how often. */
  public static synchronized Map<Class<?>, Integer> getReloadedClasses(Object key) {
    Map<Class<?>, Integer> reloaded = pending.put(key, new HashMap<Class<?>, Integer>());
    return reloaded == null ? new HashMap<Class<?>, Integer>() : reloaded;
  }

  /** Called by the host after each reload. */
  public static synchronized void reloaded(Class<?> klass) {
    for (Map<Class<?>, Integer> reloaded : pending.values()) {
      Integer count = reloaded.get(klass);
      reloaded.put(klass, count == null ? 1 : count + 1);
    }
  }
}
