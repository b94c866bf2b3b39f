/*
 * Builds JRebel proxies of EclipseLink's factory and entity manager implementations around a
 * supplied method handler, and reads the persistence unit info from a factory or closes it. The
 * persistence unit info can only be reached when the factory also implements
 * JrEntityManagerFactory, which exposes its setup object; any other factory yields null with a
 * warning. The class holds no state apart from a shared logger, so one shared instance serves all
 * callers.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import javax.persistence.EntityManagerFactory;
import javax.persistence.spi.PersistenceUnitInfo;

import org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl;
import org.zeroturnaround.bundled.javassist.util.proxy.MethodHandler;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ProxyUtil;

/**
 * @see Helper
 * @see javax.persistence.EntityManagerFactory
 * @see org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl
 */
public class EclipseLinkHelper implements Helper {

  private static final Logger log = LoggerFactory.getLogger("EclipseLink");

  /**
   * Singleton, since doesn't hold any data
   */
  private final static Helper INSTANCE = new EclipseLinkHelper();


  /**
   * Returns the same shared instance on every call.
   */
  public static Helper getInstance() {
    return INSTANCE;
  }

  /**
   * Creates a JRebel proxy of {@link org.eclipse.persistence.internal.jpa.EntityManagerFactoryImpl}
   *
   * @param mh Handler for proxy class
   * @return the proxied {@link EntityManagerFactoryImpl}
   */
  @Override
  public EntityManagerFactoryImpl createEntityManagerFactoryProxy(MethodHandler mh) throws Throwable {
    // The cast relies on the proxy being built as a subclass of the requested class, with calls
    // routed to mh.
    return (EntityManagerFactoryImpl) ProxyUtil.createProxy(EntityManagerFactoryImpl.class, mh);
  }

  @Override
  public EntityManagerImpl createEntityManagerProxy(MethodHandler mh) throws Throwable {
    return (EntityManagerImpl) ProxyUtil.createProxy(EntityManagerImpl.class, mh);
  }


  /**
   * @see Helper#getPersistenceUnitInfo(EntityManagerFactory)
   */
  @Override
  public PersistenceUnitInfo getPersistenceUnitInfo(EntityManagerFactory emf) throws Throwable {
    // The result is null for a null factory or any factory that is not a JrEntityManagerFactory.
    EntityManagerSetupImpl setupImpl = getSetupImpl(emf);
    if (setupImpl != null) {
      return setupImpl.getPersistenceUnitInfo();
    } else {
      log.warn("Could not get persistence unit info");
    }

    // Callers must handle a null result.
    return null;
  }


  /**
   * @see Helper#undeploy(EntityManagerFactory)
   */
  @Override
  public void undeploy(EntityManagerFactory emf) throws Throwable {
    // A null or already closed factory is skipped, so close is never called on it a second time.
    if (emf == null || !emf.isOpen()) {
      log.warn("Could not undeploy as setupImpl is null");
    } else {
      emf.close();
    }
  }


  /**
   * Unwrap {@link EntityManagerFactory} to {@link EntityManagerSetupImpl}
   */
  private static EntityManagerSetupImpl getSetupImpl(EntityManagerFactory emf) throws Throwable {
    // instanceof is false for null, so a null factory returns null without throwing.
    if (!(emf instanceof JrEntityManagerFactory)) return null;

    return ((JrEntityManagerFactory) emf).getSetupImpl();
  }


}
