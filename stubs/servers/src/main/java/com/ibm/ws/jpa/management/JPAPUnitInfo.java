/*
 * Stand-in for WebSphere Liberty's persistence unit (Liberty is a host program that is not
 * rebuilt): only what the plug-in's processor and the code it injects touch. createEMFactory()
 * builds the container factory through the unit's provider.
 */
package com.ibm.ws.jpa.management;

import java.net.URL;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;
import javax.persistence.spi.PersistenceProvider;

import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;

public class JPAPUnitInfo extends SEPersistenceUnitInfo {
  private final String ivProviderClassName;
  private final JPAPuId ivArchivePuId;

  public JPAPUnitInfo(String providerClassName, String name, URL root, ClassLoader cl) {
    setPersistenceUnitName(name);
    setPersistenceUnitRootUrl(root);
    setClassLoader(cl);
    setNewTempClassLoader(cl);
    this.ivProviderClassName = providerClassName;
    this.ivArchivePuId = new JPAPuId(name);
  }

  public EntityManagerFactory createEMFactory() {
    try {
      PersistenceProvider provider = (PersistenceProvider) Class.forName(ivProviderClassName, true, getClassLoader()).newInstance();
      return provider.createContainerEntityManagerFactory(this, getProperties());
    } catch (Exception e) {
      processException(e);
      return null;
    }
  }

  private void processException(Exception e) {
    throw new PersistenceException(e);
  }

  public static class JPAPuId {
    private final String puName;

    JPAPuId(String puName) {
      this.puName = puName;
    }

    public String getPuName() {
      return puName;
    }
  }
}
