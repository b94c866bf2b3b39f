/*
 * Hooks exposed by an entity manager factory for reloading. They attach a factory reloader, create
 * or reset entity managers, and reach the EclipseLink setup, its persistence unit info and the
 * reloadable managed types.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.util.Map;
import java.util.Set;

import org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl;
import org.zeroturnaround.jrebel.integration.eclipselink.EntityManagerFactoryReloader;

public interface JrEntityManagerFactory {
  void jrSetEntityManagerFactoryReloader(EntityManagerFactoryReloader factoryReloader);

  void jrCreateEntityManager(Object synchronizationType, Map<?, ?> properties);

  void jrReset(JrEntityManagerFactory alt);

  EntityManagerSetupImpl getSetupImpl();

  Object getSetupImplPersistenceUnitInfo();

  Set<Class<?>> getReloadableManagedTypes();

  boolean isOpen();

  void close();

}
