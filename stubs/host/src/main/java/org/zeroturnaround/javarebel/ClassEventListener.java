/* Stand-in for the host's SDK: told of each class that the host reloads. */
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int EVENT_RELOADED = 1;
  /** Listeners of a higher priority are told first. */
  int PRIORITY_WEB = 100;

  void onClassEvent(int eventType, Class<?> klass);

  int priority();
}
