/*
 * Hooks that let an entity manager hold an EntityManagerReloader and reset its state from another
 * JrEntityManager.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import org.zeroturnaround.jrebel.integration.eclipselink.EntityManagerReloader;

public interface JrEntityManager {
  void jrSetEntityManagerReloader(EntityManagerReloader entityManagerReloader);

  EntityManagerReloader jrGetEntityManagerReloader();

  void jrReset(JrEntityManager alt);
}
