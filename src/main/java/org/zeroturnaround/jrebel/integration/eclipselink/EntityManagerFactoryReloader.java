package org.zeroturnaround.jrebel.integration.eclipselink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.eclipselink.JrPersistenceUnitInfo;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.reloadinfo.ReloadedClassCollector;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManager;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;

/**
 * Helper class that checks for changes in EclipseLink create upon EntityManagerFactory
 * creation. In case it is modified it get notified via by {@link EntityManagerFactoryReloader#updateEntityManagerFactory()}.
 * While it uses {@link MonitoredResourceManager} to check for changes in configuration
 * it also has special code to handle Classes of annotated entities.
 *
 */
public class EntityManagerFactoryReloader implements Runnable, ClassLoaderDestructionListener {

  private final static Logger log = LoggerFactory.getLogger(EclipseLinkPlugin.PRODUCT_PREFIX);
  /**
   * Weakly keyed by persistence unit info object. Each value holds every reloader built from that
   * unit, so one change recreates all of its factories. Compound updates synchronize on this map.
   */
  private final static Map<Object, Set<EntityManagerFactoryReloader>> reloadersPerConf = Collections.synchronizedMap(new WeakHashMap<Object, Set<EntityManagerFactoryReloader>>());

  /**
   * The context loader current at construction is reused whenever the factory is recreated. It is
   * held weakly so the application loader can still be collected.
   */
  private final WeakReference<ClassLoader> contextCl = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
  private ClassLoaderDestructionListener contextClrDestructionListener;
  private final EntityManagerFactoryCreator emfCreator;
  private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

  private final Object persistenceUnitInfo;
  private final Watcher watcher;
  private final Set<EntityManagerFactoryReloader> thisConfHandlers;
  private final JrEntityManagerFactory target;

  private boolean broken;

  /**
   * checkConfiguration stamps lastChangeTime. updated() reports true once while the two differ and
   * then copies it over. This field is volatile because EntityManagerReloader reads it without
   * this object's lock.
   */
  volatile long lastUpdateTime = 0;
  private long lastChangeTime = lastUpdateTime;

  /**
   * Set only during updateEntityManager, so createdEntityManager can tell a replacement delegate
   * from a brand-new EntityManager.
   */
  private final ThreadLocal<JrEntityManager> recreatingEntityManager = new ThreadLocal<JrEntityManager>();

  EntityManagerFactoryReloader(JrEntityManagerFactory emf, EntityManagerFactoryCreator emfCreator) {
    this.emfCreator = emfCreator;
    this.persistenceUnitInfo = emf.getSetupImplPersistenceUnitInfo();
    this.target = emf;
    Set<?> modified = MonitoredResourceManager.modified(persistenceUnitInfo);
    if (modified.size() > 0) {
      log.info("Flush modified conf for new handler {}", modified);
    }
    this.thisConfHandlers = getAllConfHandlers(persistenceUnitInfo);
    this.watcher = persistenceUnitInfo instanceof JrPersistenceUnitInfo ? ((JrPersistenceUnitInfo)persistenceUnitInfo).buildWatcher() : null;

    ReloaderFactory.getInstance().addBeforeReloadCheck(this);
    IntegrationFactory.getInstance().addClassLoaderDestructionListener(EntityManagerFactoryReloader.class.getClassLoader(), WeakUtil.weakCDL(this));
    if (contextCl.get() != null) {
      // Kept in a field so this reloader holds a strong reference to the listener it registers.
      // Destroying the context loader drops both.
      contextClrDestructionListener = new ClassLoaderDestructionListener() {
        @Override
        public void onDestroy(ClassLoader cl) {
          contextCl.clear();
          contextClrDestructionListener = null;
        }
      };

      IntegrationFactory.getInstance().addClassLoaderDestructionListener(contextCl.get(), WeakUtil.weakCDL(contextClrDestructionListener));
    }

    emf.jrSetEntityManagerFactoryReloader(this);
  }

  ClassLoader getClassLoader() {
    return contextCl.get();
  }

  /**
   * Runs for each EntityManager the target creates. Outside a recreate it wraps the new instance;
   * inside one it redirects the existing wrapper to the new delegate. The factory's managed types
   * are then recorded so reloads of those classes count.
   */
  public void createdEntityManager(Object result, Map<?, ?> props, Object synchronizationType) {
    JrEntityManager oldEntityManager = recreatingEntityManager.get();
    if (oldEntityManager == null) {
      // With test hacks on, a stack trace is logged to show who created the EntityManager.
      if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
        log.info("Wrapping new {}", MiscUtil.identityToString(result), new RuntimeException());
      } else {
        log.info("Wrapping new {}", MiscUtil.identityToString(result));
      }
      new EntityManagerReloader(this, (JrEntityManager) result, props, synchronizationType);
    } else {
      log.info("Recreating EntityManager {} from {}", MiscUtil.identityToString(oldEntityManager), MiscUtil.identityToString(result));
      oldEntityManager.jrReset((JrEntityManager) result);
    }

    knownClasses.addAll(target.getReloadableManagedTypes());
  }

  /**
   * Recreate all EntityManagerFactories of this configuration if it has been updated.
   */
  public void checkAndReloadConf() {
    if (updated()) {
      recreateAll();
    }
  }

  /**
   * updated() runs first to absorb any pending change, so the next check does not recreate again.
   * A null result, or a creator that throws, keeps the old, closed factory and leaves it marked
   * broken, so the next change rebuilds it. Reloaded classes are drained in finally so the same
   * events cannot trigger another reload.
   */
  public synchronized void updateEntityManagerFactory() {
    ClassLoader old = MiscUtil.setContextClassLoader(contextCl.get());
    try {
      updated();
      broken = true;
      log.info("Recreate for {} with persistence unit {}", MiscUtil.identityToString(target), MiscUtil.identityToString(persistenceUnitInfo));
      JrEntityManagerFactory newEmf = emfCreator.create();
      log.info("Recreated for {}", MiscUtil.identityToString(newEmf));
      if (newEmf != null) {
        target.jrReset(newEmf);
        broken = false;
      } else {
        log.warn("Could not create new EntityManagerFactory, null was returned. Using old one.");
      }
    } finally {
      MiscUtil.setContextClassLoader(old);
      getReloadedClasses(); // consume reload event
    }
  }

  public synchronized void updateEntityManager(JrEntityManager entityManager, Object synchronizationType, Map<?, ?> props) {
    try {
      recreatingEntityManager.set(entityManager);
      target.jrCreateEntityManager(synchronizationType, props);
    } finally {
      recreatingEntityManager.remove();
    }
  }

  Set<Class<?>> getReloadedClasses() {
    // Only reloaded classes that are managed types of this factory count as changes.
    Set<Class<?>> changed = ReloadedClassCollector.getReloadedClasses(this).keySet();
    changed.retainAll(knownClasses);
    return changed;
  }

  @Override
  public void onDestroy(ClassLoader cl) {
    knownClasses.clear();
    // Uses the same lock as getAllConfHandlers and recreateAll.
    synchronized (reloadersPerConf) {
      thisConfHandlers.clear();
    }
    contextCl.clear();
    contextClrDestructionListener = null;
  }

  /**
   * Get all handlers created by this plugin for a given configuration instance.
   *
   */
  private Set<EntityManagerFactoryReloader> getAllConfHandlers(Object conf) {
    // Get-or-create happens under the map lock so two reloaders for one unit share a single set.
    synchronized (reloadersPerConf) {
      Set<EntityManagerFactoryReloader> handlers = reloadersPerConf.get(conf);
      if (handlers == null) {
        handlers = WeakUtil.createWeakHashSet();
        reloadersPerConf.put(conf, handlers);
      }
      handlers.add(this);
      return handlers;
    }
  }

  /**
   * This basically checks for the following:
   * <ul>
   * <li /> Is MonitoredResourceManager aware of conf modifications
   * <li /> Has the persistence unit watcher seen a change
   * <li /> Has any of knownClasses been reloaded
   * </ul>
   *
   * @param waitForReload
   */
  public void checkConfiguration(boolean waitForReload) {
    Set<?> modified = MonitoredResourceManager.modified(persistenceUnitInfo);
    boolean hasClassEvents = checkClassEvents();
    boolean watcherModified = watcher != null && watcher.hasChanged();
    if (modified.size() > 0 || watcherModified || hasClassEvents) {
      if (hasClassEvents) {
        log.info("Reconfiguring EclipseLink as classes have changed");
      } else {
        if (modified.isEmpty()) {
          log.info("Reconfiguring EclipseLink as there may be new entities");
        } else {
          log.info("Reconfiguring EclipseLink due to changes in " + modified);
        }
      }

      // Only updated(true) blocks here until the reload finishes; updated() passes false.
      if (waitForReload) {
        ReloaderFactory.getInstance().waitForReload();
      }

      lastChangeTime = System.currentTimeMillis();
    }
  }

  private boolean checkClassEvents() {
    Set<Class<?>> changed = getReloadedClasses();
    if (changed.isEmpty()) {
      return false;
    }

    log.info("Following classes have changed: {}", changed);
    return true;
  }

  /**
   * Has a configuration for a given EntityManagerFactory or the EntityManagerFactory
   * itself been reloaded since the last check.
   */
  public boolean updated() {
    // Returns false while a factory creation is in progress, so checks reached from inside a
    // recreation do not start another one.
    return !EntityManagerFactoryWrapper.isEntityManagerFactoryBeingRecreated() && updated(false);
  }

  public boolean updated(boolean waitForReload) {
    checkConfiguration(waitForReload);
    // Example: both fields are 0 and a change is seen at 1500. The fields differ, so this returns
    // true and lastUpdateTime becomes 1500. Later calls return false until a newer change.
    if (lastUpdateTime != lastChangeTime) {
      lastUpdateTime = lastChangeTime;
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void run() {
    StopWatch sw = log.createStopWatch(EclipseLinkPlugin.PRODUCT_PREFIX + "EMF#recreate");
    try {
      // A closed factory is skipped unless it is marked broken.
      if (broken || target.isOpen()) {
        if (updated()) {
          ClassLoader old = MiscUtil.setContextClassLoader(contextCl.get());
          try {
            recreateAll();
          } finally {
            MiscUtil.setContextClassLoader(old);
          }
        }
      }
    } catch (Throwable t) {
      log.error(t);
    } finally {
      sw.stop();
    }
  }

  /**
   * Drops closed handlers from the shared set and orders the rest by priority. It closes every
   * open factory before recreating any, so no new factory is built while a sibling is still open.
   * A closed factory stays marked broken until it is rebuilt.
   */
  public void recreateAll() {
    List<EntityManagerFactoryReloader> handlers;
    synchronized (reloadersPerConf) {
      handlers = new ArrayList<EntityManagerFactoryReloader>(thisConfHandlers);
      for (Iterator<EntityManagerFactoryReloader> it = handlers.iterator(); it.hasNext();) {
        EntityManagerFactoryReloader emfh = it.next();
        if (!emfh.broken && !emfh.target.isOpen()) {
          log.trace("Remove closed {}", MiscUtil.identityToString(emfh.target));
          it.remove();
          thisConfHandlers.remove(emfh);
        }
      }
      log.info("Recreate for " + handlers.size() + " handlers");
    }
    Collections.sort(handlers, new Comparator<EntityManagerFactoryReloader>() {
      @Override
      public int compare(EntityManagerFactoryReloader o1, EntityManagerFactoryReloader o2) {
        // Orders by descending priority. Example: native (1) vs container (0) gives 0 - 1 = -1, so
        // native comes first.
        return o2.emfCreator.priority() - o1.emfCreator.priority();
      }
    });
    synchronized (thisConfHandlers) {
      for (EntityManagerFactoryReloader emfh : handlers) {
        if (emfh.target.isOpen()) {
          emfh.target.close();
          emfh.broken = true;
        }
      }
      for (EntityManagerFactoryReloader emfh : handlers) {
        emfh.updateEntityManagerFactory();
      }
    }
  }

  /**
   * create() may return null, in which case the old factory stays in use. Higher priority is
   * recreated first.
   */
  static abstract class EntityManagerFactoryCreator {
    protected abstract JrEntityManagerFactory create();

    protected abstract int priority();
  }

}
