/* Stand-in for the host's SDK: the host's settings, read from system properties. */
package org.zeroturnaround.javarebel;

public class ConfigurationFactory {
  private static final ConfigurationFactory INSTANCE = new ConfigurationFactory();

  public static ConfigurationFactory getInstance() {
    return INSTANCE;
  }

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }

  /** Milliseconds between the host's checks for changed class files, rebel.check_interval. */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.check_interval", 1000);
  }
}
