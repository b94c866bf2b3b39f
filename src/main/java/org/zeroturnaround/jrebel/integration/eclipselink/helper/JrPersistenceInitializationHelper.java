/*
 * Lets a persistence initialization helper be given the class loader it should use.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

public interface JrPersistenceInitializationHelper {
  void jrSetClassLoader(ClassLoader loader);
}
