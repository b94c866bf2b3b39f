/*
 * Keeps one long-lived weaver per session name that forwards class transformation to a replaceable
 * persistence weaver. wrap swaps in a new delegate, so a transformer registered once keeps working
 * after its session is rebuilt. remove detaches the delegate.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.internal.jpa.weaving.ClassDetails;
import org.eclipse.persistence.internal.jpa.weaving.PersistenceWeaver;

public class DelegatingClassTransformer extends PersistenceWeaver {
  private static final Map<String, DelegatingClassTransformer> weavers = new HashMap<>();
  /**
   * Volatile so that transform calls on other threads see a delegate swapped by wrap or remove
   * without locking.
   */
  private volatile PersistenceWeaver delegate;

  public DelegatingClassTransformer() {
    super(null, null);
  }

  public void clear() {
    if (delegate != null)
      delegate.clear();
  }

  public Map<String, ClassDetails> getClassDetailsMap() {
    return delegate != null ? delegate.getClassDetailsMap() : Collections.emptyMap();
  }

  public byte[] transform(ClassLoader cl, String name, Class clazz, ProtectionDomain pd, byte[] bytes) throws IllegalClassFormatException {
    // Returning null tells the instrumentation layer the bytes are unchanged, which is the result
    // while no delegate is attached.
    return delegate != null ? delegate.transform(cl, name, clazz, pd, bytes) : null;
  }

  public synchronized static DelegatingClassTransformer wrap(String sessionName, PersistenceWeaver newDelegate) {
    DelegatingClassTransformer dct = weavers.get(sessionName);
    if (dct == null) {
      dct = new DelegatingClassTransformer();
      weavers.put(sessionName, dct);
    }
    dct.delegate = newDelegate;
    return dct;
  }

  public synchronized static void remove(String sessionName) {
    DelegatingClassTransformer dct = weavers.get(sessionName);
    if (dct != null) {
      // The map entry stays, so a later wrap for the same session name reattaches a delegate to
      // this same instance.
      dct.delegate = null;
    }
  }
}
