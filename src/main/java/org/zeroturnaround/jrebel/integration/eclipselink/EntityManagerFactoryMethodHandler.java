/*
 * Wraps an EclipseLink EntityManagerFactory behind a proxy method handler, and rebuilds that
 * factory when its persistence configuration, its watched resources or its managed entity classes
 * change. Every proxied call reaches invoke(). For createEntityManager, it first checks for
 * changes, then builds the EntityManager on the current target and wraps it in a
 * ReloadingMethodHandler proxy, which can later rebuild it. The handler is also registered as a
 * before-reload check, so run() can rebuild the factory ahead of a reload. recreate() closes and
 * rebuilds every live handler that shares the same persistence unit, highest factory priority
 * first, using static weak handler sets that all instances share.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.generic.ClassEventListenerAdapter;
import org.zeroturnaround.javarebel.integration.generic.Factory;
import org.zeroturnaround.javarebel.integration.generic.ReloadingMethodHandler;
import org.zeroturnaround.javarebel.integration.generic.UpdateChecker;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.watcher.Watcher;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;
import org.zeroturnaround.jrebel.integration.global.eclipselink.JrPersistenceUnitInfo;

public class EntityManagerFactoryMethodHandler implements MethodHandler, UpdateChecker, Runnable, ClassLoaderDestructionListener {

  private static final Logger log = LoggerFactory.getLogger(EclipseLinkPlugin.PRODUCT_PREFIX);

  /**
   * Global weak set of handlers, so a handler that nothing else references can be collected.
   * recreate() also drops handlers whose targets were closed.
   */
  private static final Collection<EntityManagerFactoryMethodHandler> methodHandlers = Collections
      .synchronizedSet(WeakUtil.<EntityManagerFactoryMethodHandler> createWeakHashSet());

  /**
   * Map PersistenceUnitInfo to a set of EntityManagerFactoryMethodHandlers per that conf.
   */
  private static final Map<Object, Set<EntityManagerFactoryMethodHandler>> methodHandlersPerConf = Collections
      .synchronizedMap(new WeakHashMap<Object, Set<EntityManagerFactoryMethodHandler>>());

  /**
   * Context class loader captured at construction. run() restores it while rebuilding, because
   * run() may execute on the reloader thread.
   */
  private final WeakReference<ClassLoader> contextCl = new WeakReference<ClassLoader>(MiscUtil.getContextClassLoader());
  private final RebelEntityManagerFactoryFactory emfFactory;
  private final ELClassEventListener classEventListener;
  /**
   * Filled by the class-reload listener and drained by checkClassEvents.
   */
  private final List<String> classesChanged = Collections.synchronizedList(new ArrayList<String>());

  /**
   * Key into the per-unit map and the object that MonitoredResourceManager is asked about. It is
   * read once from the initial target and never changes, even after the target is replaced.
   */
  private final Object persistenceUnitInfo;

  private final Watcher watcher;
  /**
   * The same set instance that methodHandlersPerConf holds for this persistence unit, so changes
   * through it are seen by every handler of that unit.
   */
  private final Set<EntityManagerFactoryMethodHandler> thisConfHandlers;

  /**
   * Volatile as updates could be made in reloader thread.
   */
  private volatile JrEntityManagerFactory target;
  /**
   * Set while a closed target waits for its rebuild, and kept when the factory returned null or
   * threw. A broken handler is still recreated by run() and is not pruned by recreate(), even
   * though its target is closed.
   */
  private boolean broken;

  /**
   * Counts the EntityManagers being built. While it is above zero, updated() returns false, so no
   * recreate starts in the middle of building an EntityManager.
   */
  private final AtomicInteger invokeCreateEntityManagerInProgress = new AtomicInteger();
  /**
   * Change detection compares this with lastChangeTime. Both start at 0, so nothing counts as
   * updated until checkConfiguration records a change.
   */
  private long lastUpdateTime = 0;
  private long lastChangeTime = lastUpdateTime;

  EntityManagerFactoryMethodHandler(JrEntityManagerFactory initialTarget, RebelEntityManagerFactoryFactory factory)
      throws Throwable {

    this.emfFactory = factory;
    this.persistenceUnitInfo = initialTarget.getSetupImplPersistenceUnitInfo();

    this.classEventListener = new ELClassEventListener();

    this.target = initialTarget;
    // Any changes pending at construction are only logged here. They do not cause a reconfigure
    // for this new handler.
    Set<?> modified = MonitoredResourceManager.modified(persistenceUnitInfo);
    if (modified.size() > 0) {
      log.info("Flush modified conf for new handler {}", modified);
    }

    methodHandlers.add(this);

    thisConfHandlers = getAllConfHandlers(persistenceUnitInfo);

    // A watcher exists only for JrPersistenceUnitInfo. Otherwise checkConfiguration treats the
    // watcher as unchanged.
    this.watcher = persistenceUnitInfo instanceof JrPersistenceUnitInfo
        ? ((JrPersistenceUnitInfo) persistenceUnitInfo).buildWatcher() : null;
        // All three registrations go through weak wrappers, so the listeners do not keep this
        // handler alive.
        ReloaderFactory.getInstance().addClassReloadListener(classEventListener.weak);
        ReloaderFactory.getInstance().addBeforeReloadCheck(this);
        // The destruction listener is tied to the class loader of this handler class, not to the
        // captured context loader.
        IntegrationFactory.getInstance().addClassLoaderDestructionListener(EntityManagerFactoryMethodHandler.class.getClassLoader(),
            WeakUtil.<ClassLoaderDestructionListener> weakCDL(this));
  }

  @Override
  public void onDestroy(ClassLoader cl) {
    // Besides detaching the class listener and dropping queued events, this empties the shared
    // per-unit set, which removes every handler of this unit from later recreates.
    ReloaderFactory.getInstance().removeClassReloadListener(classEventListener.weak);
    classesChanged.clear();
    synchronized (methodHandlersPerConf) {
      thisConfHandlers.clear();
    }
  }

  /**
   * Looks up the weak set for this conf, creating it on first use, and adds this handler to it.
   * The map lock keeps two handlers of one unit from creating separate sets.
   */
  private Set<EntityManagerFactoryMethodHandler> getAllConfHandlers(Object conf) {
    synchronized (methodHandlersPerConf) {
      Set<EntityManagerFactoryMethodHandler> handlers = methodHandlersPerConf.get(conf);
      if (handlers == null) {
        handlers = WeakUtil.createWeakHashSet();
        methodHandlersPerConf.put(conf, handlers);
      }
      handlers.add(this);
      return handlers;
    }
  }

  private synchronized JrEntityManagerFactory getTarget() {
    return target;
  }

  /**
   * The increment comes before building, so a concurrent updated() from the reloader returns false
   * for the whole build.
   */
  public Object invoke(Object self, Method thisMethod, Method proceed, Object[] args) throws Throwable {
    if ("createEntityManager".equals(thisMethod.getName())) {
      try {
        invokeCreateEntityManagerInProgress.incrementAndGet();
        return invokeCreateEntityManager(thisMethod, args);
      } finally {
        // Class events collected while the EntityManager was being built stay queued for the next
        // check.
        invokeCreateEntityManagerInProgress.decrementAndGet();
      }
    } else {
      return invokeInternal(thisMethod, args);
    }
  }

  /**
   * Builds the EntityManager on the current target and then wraps it. The Factory below is what
   * the ReloadingMethodHandler calls to build a replacement after a change.
   */
  private Object invokeCreateEntityManager(final Method method, final Object[] args) throws Throwable {
    Factory entityManagerFactory = new Factory() {
      public Object create() throws Throwable {
        // updated(true) skips the in-progress counter, and may block until the reloader finishes
        // before the factory is rebuilt.
        if (updated(true)) {
          recreate();
        }
        log.trace("Recreating EntityManager");
        try {
          invokeCreateEntityManagerInProgress.incrementAndGet();
          return invokeInternal(method, args);
        } finally {
          invokeCreateEntityManagerInProgress.decrementAndGet();
        }
      }
    };

    // updated(false), as updated() is always false while this EntityManager is being created.
    if (updated(false)) {
      recreate();
    }

    Object result = invokeInternal(method, args);

    // Registers the target's reloadable managed types, so later reloads of only these classes
    // queue an event.
    classEventListener.addKnownClasses(target.getReloadableManagedTypes());

    if (log.isTraceEnabled()) {
      log.trace("Wrapping new " + MiscUtil.identityToString(result));
    }
    MethodHandler mh = new ReloadingMethodHandler(result, entityManagerFactory, new UpdateChecker() {
      // Each wrapped EntityManager keeps its own copy of the change stamp, taken at wrap time. For
      // example, if both stamps are 0 and a change sets lastChangeTime to 1000, this checker
      // reports true once and the factory's own updated() also reports true once, independently.
      private long lastUpdateTime = EntityManagerFactoryMethodHandler.this.lastUpdateTime;

      @Override public boolean updated() {
        // Waits for the reloader when a change is found, so the rebuilt EntityManager sees the
        // reloaded classes.
        checkConfiguration(true);
        if (lastUpdateTime != lastChangeTime) {
          lastUpdateTime = lastChangeTime;
          return true;
        }
        return false;
      }
    });

    // Callers get an object typed as EntityManagerImpl, and every call on it goes through the
    // ReloadingMethodHandler.
    return ProxyUtil.createProxy(EntityManagerImpl.class, mh);
  }

  /**
   * Calls the current target by reflection and unwraps InvocationTargetException, so callers see
   * the exception that the factory method threw.
   */
  private Object invokeInternal(Method method, Object[] args) throws Throwable {
    try {
      return method.invoke(getTarget(), args);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * Combines three change sources: monitored configuration resources, queued class events and the
   * optional watcher. Any of them stamps lastChangeTime with the current time, which the updated
   * methods then detect.
   */
  public void checkConfiguration(boolean waitForReload) {
    Set<?> modified = MonitoredResourceManager.modified(persistenceUnitInfo);
    // This drains the class-event queue, so a second call right after reports no class events.
    boolean hasClassEvents = checkClassEvents();
    boolean watcherModified = watcher != null ? watcher.hasChanged() : false;
    if (modified.size() > 0 || watcherModified || hasClassEvents) {
      if (hasClassEvents) {
        log.infoEcho("Reconfiguring EclipseLink as classes have changed");
      } else if (modified.isEmpty()) {
        // Means that the modification was done by the Watcher
        log.infoEcho("Reconfiguring EclipseLink as there may be new entities");
      } else {
        log.infoEcho("Reconfiguring EclipseLink due to changes in " + modified);
      }

      // When true, blocks until the reloader has finished, so the rebuild runs against reloaded
      // classes.
      if (waitForReload) {
        ReloaderFactory.getInstance().waitForReload();
      }

      lastChangeTime = System.currentTimeMillis();
    }
  }

  private boolean checkClassEvents() {
    if (classesChanged.isEmpty()) {
      return false;
    }
    // Copies the queue before clearing it, only so the names can be logged.
    List<String> changed = new ArrayList<String>(classesChanged);
    classesChanged.clear();
    log.info("Following classes have changed: {}", changed);
    return true;
  }

  /**
   * Checks if configuration has changed since the last check. Always false while an EntityManager is being created.
   */
  public boolean updated() {
    return invokeCreateEntityManagerInProgress.get() == 0 && updated(false);
  }

  /**
   * Reports a change once per new stamp. With lastUpdateTime 0 and lastChangeTime 1000, the first
   * call syncs both and returns true, and the next call returns false until another change.
   */
  public boolean updated(boolean waitForReload) {
    checkConfiguration(waitForReload);

    if (lastUpdateTime != lastChangeTime) {
      lastUpdateTime = lastChangeTime;
      return true;
    }

    return false;
  }

  public void run() {
    final StopWatch sw = log.createStopWatch("EclipseLinkEMF#recreate");
    try {
      // Closed handlers are only rebuilt while marked broken. A factory the application closed
      // itself is left alone, and recreate() prunes it.
      if ((broken || target.isOpen()) && updated()) {
        ClassLoader old = MiscUtil.setContextClassLoader(contextCl.get());
        try {
          recreate();
        } finally {
          MiscUtil.setContextClassLoader(old);
        }
      }
    } catch (Throwable t) {
      // Errors are logged, not rethrown, so a failed rebuild does not stop the reloader.
      log.error(t);
    } finally {
      sw.stop();
    }
  }

  private void recreate() throws Throwable {
    List<EntityManagerFactoryMethodHandler> handlers = null;
    synchronized (methodHandlersPerConf) {
      // Works on a copy, so the sort and the rebuild run outside the map lock.
      handlers = new ArrayList<EntityManagerFactoryMethodHandler>(thisConfHandlers);
      for (Iterator<EntityManagerFactoryMethodHandler> it = handlers.iterator(); it.hasNext();) {
        EntityManagerFactoryMethodHandler emfh = it.next();
        // A closed handler that is not broken was closed from outside, so it is removed from both
        // the per-unit set and the global set.
        if (!emfh.broken && !emfh.target.isOpen()) {
          log.trace("Remove closed {}", MiscUtil.identityToString(emfh.target));
          it.remove();
          thisConfHandlers.remove(emfh);
          methodHandlers.remove(emfh);
        }
      }
      log.info("Recreate for " + handlers.size() + " handlers");
    }

    // higher priority EMFs first
    Collections.sort(handlers, new Comparator<EntityManagerFactoryMethodHandler>() {
      @Override public int compare(EntityManagerFactoryMethodHandler o1, EntityManagerFactoryMethodHandler o2) {
        // Descending order. With priorities 5 and 1, compare(1, 5) returns 4, so the priority-5
        // handler comes first.
        return o2.emfFactory.priority() - o1.emfFactory.priority();
      }
    });

    // Every old factory is closed, and stays marked broken until it is rebuilt, before the first new
    // one is created. The lock is shared by every handler of this persistence unit.
    synchronized (thisConfHandlers) {

      for (EntityManagerFactoryMethodHandler emfh : handlers) {
        // All open targets are closed before any is rebuilt, so no old factory for the unit stays
        // open while new ones are created.
        if (emfh.target.isOpen()) {
          emfh.target.close();
          emfh.broken = true;
        }
      }

      for (EntityManagerFactoryMethodHandler emfh : handlers) {
        emfh.broken = true;
        log.info("Recreate for {} with persistence unit {}", MiscUtil.identityToString(emfh.target),
            MiscUtil.identityToString(emfh.persistenceUnitInfo));
        // If create() throws, the exception leaves this loop, and the handlers not yet rebuilt
        // stay closed and marked broken.
        JrEntityManagerFactory newEmf = emfh.emfFactory.create();
        log.info("Recreated for {}", MiscUtil.identityToString(newEmf));

        if (newEmf != null) {
          // target is volatile, so other threads calling invokeInternal see the new factory.
          emfh.target = newEmf;
          emfh.broken = false;
        } else {
          // The old, already closed target stays in place, and the broken flag, still set, makes
          // the next run() retry.
          log.warn("Could not create new EntityManagerFactory, null was returned. Using old one.");
        }
      }
    }
  }

  // --

  private class ELClassEventListener extends ClassEventListenerAdapter {

    /**
     * Classes that any EntityManager built by this handler has reported as managed types. The set
     * only grows.
     */
    private final Set<Class<?>> knownClasses = Collections.synchronizedSet(new HashSet<Class<?>>());

    @Override
    public void onClassEvent(int i, Class<?> aClass) throws Exception {
      // Only reloads of known managed classes are queued. Other class events are ignored.
      if (knownClasses.contains(aClass)) {
        classesChanged.add(aClass.getName());
      }
    }

    public void addKnownClasses(Set<Class<?>> classes) {
      knownClasses.addAll(classes);
    }
  }

  // --

  /**
   * Generic factory for different purposes (native / container).
   */
  public static interface RebelEntityManagerFactoryFactory {

    /**
     * Creates an EntityManagerFactory instance (possibly new).
     */
    JrEntityManagerFactory create();

    /**
     * Higher priority will be recreated first.
     */
    int priority();
  }
}
