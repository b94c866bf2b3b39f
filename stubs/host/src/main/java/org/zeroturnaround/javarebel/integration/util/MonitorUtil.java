/* Stand-in for the host's SDK: named monitors, entered and exited per thread. */
package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

public class MonitorUtil {
  private static final ThreadLocal<Map<String, Integer>> entered = new ThreadLocal<Map<String, Integer>>() {
    @Override
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String monitor) {
    entered.get().put(monitor, count(monitor) + 1);
  }

  public static void exit(String monitor) {
    entered.get().put(monitor, count(monitor) - 1);
  }

  public static boolean isActive(String monitor) {
    return count(monitor) > 0;
  }

  private static int count(String monitor) {
    Integer count = entered.get().get(monitor);
    return count == null ? 0 : count;
  }
}
