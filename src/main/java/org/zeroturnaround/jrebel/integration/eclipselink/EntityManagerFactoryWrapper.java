/*
 * Attaches an EntityManagerFactoryReloader to a newly built EclipseLink factory, together with a
 * creator that can build it again the same way. There are two creators: a native one, built from
 * the unit name and property map, with priority 1, and a container one, built from the persistence
 * unit info, with priority 0. While either creator runs, a named monitor is active. wrap then
 * returns new factories unwrapped, and EntityManagerFactoryReloader.updated reports no change, so
 * a rebuild neither gets a second reloader nor starts another reload.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrPersistenceProvider;

public class EntityManagerFactoryWrapper {

  /**
   * This string is only the key shared by enter, exit and isActive; the three must use the same
   * value.
   */
  static final String EMF_CREATE_MONITOR = "EcliseLinkEntityManagerFactoryCreate";
  private static final Logger log = LoggerFactory.getLogger(EclipseLinkPlugin.PRODUCT_PREFIX);

  public static boolean isEntityManagerFactoryBeingRecreated() {
    return MonitorUtil.isActive(EMF_CREATE_MONITOR);
  }

  static void enter() {
    MonitorUtil.enter(EMF_CREATE_MONITOR);
  }

  static void exit() {
    MonitorUtil.exit(EMF_CREATE_MONITOR);
  }

  /**
   * persistenceUnitInfoCl is set on the provider only for the duration of each rebuild and is
   * never used by the first creation.
   */
  public static Object wrapNative(final Object persistenceProvider, Object initialEntityManagerFactory, final ClassLoader persistenceUnitInfoCl, final String emName, final Map<?, ?> map)
      throws Throwable {
    EntityManagerFactoryReloader.EntityManagerFactoryCreator emfCreator = new EntityManagerFactoryReloader.EntityManagerFactoryCreator() {
      @Override
      public JrEntityManagerFactory create() {
        log.info("Recreating native EntityManagerFactory in {}", MiscUtil.identityToString(persistenceUnitInfoCl));
        final JrPersistenceProvider jpp = (JrPersistenceProvider) persistenceProvider;
        enter();
        // The provider's loader is reset to null in the finally block, so it is not left set after
        // the rebuild.
        jpp.jrSetClassLoader(persistenceUnitInfoCl);
        try {
          return jpp.jrCreateEntityManagerFactory(emName, map);
        } catch (RuntimeException e) {
          log.error("Failed to re-create EntityManagerFactory {} with: {}", emName, e, e);
          return null;
        } finally {
          exit();
          jpp.jrSetClassLoader(null);
        }
      }

      @Override
      public int priority() {
        // recreateAll sorts by descending priority: native (1) before container (0).
        return 1;
      }
    };
    return wrap((JrEntityManagerFactory) initialEntityManagerFactory, emfCreator);
  }

  public static Object wrapContainer(final Object persistenceProvider, Object initialEntityManagerFactory, final Object persistenceUnitInfo, final Map<?, ?> map) throws Throwable {
    EntityManagerFactoryReloader.EntityManagerFactoryCreator emfCreator = new EntityManagerFactoryReloader.EntityManagerFactoryCreator() {
      @Override
      public JrEntityManagerFactory create() {
        log.info("Recreating container EntityManagerFactory for {}", MiscUtil.identityToString(persistenceProvider));
        enter();
        try {
          // Unlike the native creator, exceptions are not caught here; they reach
          // updateEntityManagerFactory, and run logs any Throwable.
          return ((JrPersistenceProvider) persistenceProvider).jrCreateContainerEntityManagerFactory(persistenceUnitInfo, map);
        } finally {
          exit();
        }
      }

      @Override
      public int priority() {
        return 0;
      }
    };
    return wrap((JrEntityManagerFactory) initialEntityManagerFactory, emfCreator);
  }

  private static JrEntityManagerFactory wrap(JrEntityManagerFactory initial, EntityManagerFactoryReloader.EntityManagerFactoryCreator creator) throws Throwable {
    // A null factory is returned as is. A factory built during a rebuild is not wrapped, because
    // the existing target adopts it through jrReset instead.
    if (initial == null || isEntityManagerFactoryBeingRecreated()) {
      return initial;
    } else {
      log.trace("Wrapping new {} having context classloader {}", MiscUtil.identityToString(initial), MiscUtil.getContextClassLoader());
      // The reloader's constructor already stores itself on the factory, so this call stores the
      // same instance a second time.
      initial.jrSetEntityManagerFactoryReloader(new EntityManagerFactoryReloader(initial, creator));
      return initial;
    }
  }

}
