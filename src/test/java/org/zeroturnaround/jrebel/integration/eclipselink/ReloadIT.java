package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertEquals;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.column;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.descriptor;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloadIT {

  private static TestApp app(String unit, String table) throws Exception {
    return new TestApp()
        .write("META-INF/persistence.xml", TestApp.persistenceXml(unit, "<mapping-file>META-INF/orm.xml</mapping-file><class>app.Note</class>"))
        .write("META-INF/orm.xml", TestApp.ormXml(table))
        .note("TEXT");
  }

  @Test
  public void changedMappingFileReachesNewAndLiveEntityManagers() throws Exception {
    TestApp app = app("mapping", "NOTES");
    EntityManagerFactory emf = app.createEntityManagerFactory("mapping");
    EntityManager live = emf.createEntityManager();
    Class<?> note = app.load("app.Note");
    assertEquals("NOTES", descriptor(live, note).getTableName());

    for (String table : new String[] { "RENAMED", "RENAMED_AGAIN" }) {
      app.write("META-INF/orm.xml", TestApp.ormXml(table));
      assertEquals(table, descriptor(emf.createEntityManager(), note).getTableName());
      assertEquals(table, descriptor(live, note).getTableName());
    }
    live.getTransaction().begin();
    live.persist(note.newInstance());
    live.getTransaction().commit();
    assertEquals(1L, ((Number) live.createNativeQuery("SELECT COUNT(*) FROM RENAMED_AGAIN").getSingleResult()).longValue());
  }

  @Test
  public void reloadedEntityClassRebuildsFactory() throws Exception {
    TestApp app = app("entity", "NOTES");
    EntityManagerFactory emf = app.createEntityManagerFactory("entity");
    Class<?> note = app.load("app.Note");
    assertEquals("TEXT", column(emf.createEntityManager(), note));

    app.note("BODY");
    ReloaderFactory.getInstance().checkAndReload(note);
    assertEquals("BODY", column(emf.createEntityManager(), note));
  }
}
