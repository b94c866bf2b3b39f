/*
 * Provider hooks that take a class loader and build factories typed as JrEntityManagerFactory,
 * either by name or from container-supplied unit info.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.util.Map;

public interface JrPersistenceProvider {

  void jrSetClassLoader(ClassLoader classLoader);

  JrEntityManagerFactory jrCreateEntityManagerFactory(String emName, Map<?, ?> map);

  JrEntityManagerFactory jrCreateContainerEntityManagerFactory(Object info, Map<?, ?> properties);

}
