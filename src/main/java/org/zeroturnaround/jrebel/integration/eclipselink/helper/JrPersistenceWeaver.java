/*
 * Lets an existing weaver be updated from a newly created PersistenceWeaver.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import org.eclipse.persistence.internal.jpa.weaving.PersistenceWeaver;

public interface JrPersistenceWeaver {
  void jrUpdate(PersistenceWeaver delegate);
}
