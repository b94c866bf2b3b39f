/*
 * Keeps one EntityManager tied to its factory's reloader. The constructor records the factory
 * reloader's lastUpdateTime stamp and registers itself on the manager. checkAndReload first lets
 * the factory reloader rebuild its factories, then compares stamps. If they differ, it asks the
 * factory for a new manager and resets the existing target onto it, with the recreation monitor
 * held.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import java.util.Map;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManager;

/**
 * Helper class to update EntityManager to point to new EntityManagerFactory
 */
public class EntityManagerReloader {

  private final static Logger log = LoggerFactory.getLogger(EclipseLinkPlugin.PRODUCT_PREFIX);
  private final EntityManagerFactoryReloader factory;
  private final JrEntityManager target;
  private final Object synchronizationType;
  private final Map<?, ?> props;
  /**
   * Starts at the factory's stamp when the manager is created, so a manager made after a rebuild
   * does not reload at once; it only reloads once the stamp moves again.
   */
  private long lastChangeTime;

  public EntityManagerReloader(EntityManagerFactoryReloader factory, JrEntityManager target, Map<?, ?> props, Object synchronizationType) {
    this.factory = factory;
    this.target = target;
    this.synchronizationType = synchronizationType;
    this.props = props;
    this.lastChangeTime = factory.lastUpdateTime;
    target.jrSetEntityManagerReloader(this);
  }

  public synchronized void checkAndReload() {
    // This may recreate every factory of the configuration and advance factory.lastUpdateTime
    // before the comparison below.
    factory.checkAndReloadConf();
    if (lastChangeTime != factory.lastUpdateTime) {
      lastChangeTime = factory.lastUpdateTime;

      ClassLoader cl = factory.getClassLoader();
      // The stamp is already advanced, so if the backing loader has been unregistered, this
      // manager skips the change for good rather than retrying it.
      if (cl != null && !IntegrationFactory.getInstance().isRegisteredClassLoader(cl)) {
        log.warn("Backing ClassLoader {} is closed, skip recreate {}", MiscUtil.identityToString(cl), MiscUtil.identityToString(factory));
        return;
      }

      log.info("Reloading {} because of {} changed.", MiscUtil.identityToString(target), MiscUtil.identityToString(factory));
      ClassLoader old = null;
      if (cl != null) {
        old = MiscUtil.setContextClassLoader(cl);
      }
      try {
        // Holding the monitor makes updated() return false during the nested manager creation, so
        // this path cannot trigger another factory rebuild.
        EntityManagerFactoryWrapper.enter();
        factory.updateEntityManager(target, synchronizationType, props);
      } catch (Throwable t) {
        // Failures are only logged. The target keeps its previous state and the stamp stays
        // advanced.
        log.error(t.getMessage(), t);
      } finally {
        if (cl != null) {
          MiscUtil.setContextClassLoader(old);
        }
        EntityManagerFactoryWrapper.exit();
      }
    }
  }

}
