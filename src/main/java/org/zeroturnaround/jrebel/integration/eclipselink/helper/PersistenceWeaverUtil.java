/*
 * Keeps one weaver per persistence unit name in a static map, and every access is guarded by
 * locking that map. The first weaver registered under a name is kept, and later registrations are
 * folded into it through jrUpdate until remove drops the name.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.internal.jpa.weaving.PersistenceWeaver;

public class PersistenceWeaverUtil {

  static final Map<String, PersistenceWeaver> weavers = new HashMap<String, PersistenceWeaver>();

  public static PersistenceWeaver useCached(String pu, PersistenceWeaver newDelegate) {
    synchronized (weavers) {
      PersistenceWeaver delegate = weavers.get(pu);
      if (null == delegate) {
        weavers.put(pu, newDelegate);
        delegate = newDelegate;
      } else {
        ((JrPersistenceWeaver) delegate).jrUpdate(newDelegate);
      }
      return delegate;
    }
  }

  public static void remove(String pu) {
    synchronized (weavers) {
      weavers.remove(pu);
    }
  }

}
