/*
 * Drives the plug-in's reload paths against EclipseLink: a rewritten orm.xml reaches new and open
 * entity managers, a broken mapping file fails factory use until mended, a recompiled entity
 * rebuilds its factory and leaves the JPQL parse cache, container factories rebuild after the
 * native one of their unit, and a redeployed setup reuses its weaver until undeployed.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.column;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.descriptor;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.persistence.internal.helper.ConcurrentFixedCache;
import org.eclipse.persistence.internal.jpa.EntityManagerSetupImpl;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.internal.jpa.weaving.ClassDetails;
import org.eclipse.persistence.internal.jpa.weaving.PersistenceWeaver;
import org.eclipse.persistence.jpa.PersistenceProvider;
import org.eclipse.persistence.sessions.Session;
import org.junit.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloadIT {

  private static TestApp app(String unit, String table) throws Exception {
    // The unit reads its table from META-INF/orm.xml while Note's column comes from its
    // annotation, so tests can change either one separately.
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

    // Rewriting twice checks that a second change is picked up too, not only the first one after
    // deployment.
    for (String table : new String[] { "RENAMED", "RENAMED_AGAIN" }) {
      app.write("META-INF/orm.xml", TestApp.ormXml(table));
      assertEquals(table, descriptor(emf.createEntityManager(), note).getTableName());
      assertEquals(table, descriptor(live, note).getTableName());
    }
    live.getTransaction().begin();
    live.persist(note.newInstance());
    live.getTransaction().commit();
    // Persisting through the long-lived manager after both renames must write into RENAMED_AGAIN,
    // so exactly one row lands there.
    assertEquals(1L, ((Number) live.createNativeQuery("SELECT COUNT(*) FROM RENAMED_AGAIN").getSingleResult()).longValue());
  }

  @Test
  public void factoryBrokenByAMappingFileIsRebuiltOnceItIsMended() throws Exception {
    // the native factory's rebuild returns null, leaving it closed; the container's rebuild throws
    TestApp app = app("broken", "NOTES");
    breakAndMend(app, app.createEntityManagerFactory("broken"), IllegalStateException.class);
    TestApp container = app("throwing", "NOTES");
    breakAndMend(container, new PersistenceProvider().createContainerEntityManagerFactory(container.unitInfo(), new HashMap<Object, Object>()),
        PersistenceException.class);
  }

  private static void breakAndMend(TestApp app, EntityManagerFactory emf, Class<? extends RuntimeException> failure) throws Exception {
    // An unclosed root element makes the mapping file unparseable, so the next manager request
    // meets a failing rebuild.
    app.write("META-INF/orm.xml", "<entity-mappings");
    try {
      emf.createEntityManager();
      fail("a factory built from a broken mapping file");
    } catch (RuntimeException e) {
      // Any other runtime exception fails the test, with its text as the message.
      assertTrue(e.toString(), failure.isInstance(e));
    }
    app.write("META-INF/orm.xml", TestApp.ormXml("MENDED"));
    // Once the file parses again, the same factory object must serve managers with table MENDED,
    // so the failure did not leave it unusable for good.
    assertEquals("MENDED", descriptor(emf.createEntityManager(), app.load("app.Note")).getTableName());
  }

  @Test
  public void reloadedEntityClassRebuildsFactory() throws Exception {
    TestApp app = app("entity", "NOTES");
    EntityManagerFactory emf = app.createEntityManagerFactory("entity");
    Class<?> note = app.load("app.Note");
    assertEquals("TEXT", column(emf.createEntityManager(), note));

    app.note("BODY");
    // The class file now maps text to BODY; after checkAndReload the next manager from the same
    // factory must see that column.
    ReloaderFactory.getInstance().checkAndReload(note);
    assertEquals("BODY", column(emf.createEntityManager(), note));
  }

  @Test
  public void containerFactoryIsRebuiltAfterTheNativeOneOfItsUnit() throws Exception {
    TestApp app = app("container", "NOTES");
    EntityManagerFactory container = new PersistenceProvider().createContainerEntityManagerFactory(app.unitInfo(), new HashMap<Object, Object>());
    EntityManagerFactory nativeEmf = app.createEntityManagerFactory("container");
    Class<?> note = app.load("app.Note");
    assertEquals("NOTES", descriptor(container.createEntityManager(), note).getTableName());

    app.write("META-INF/orm.xml", TestApp.ormXml("RENAMED"));
    String log = TestApp.hostLog(() -> container.createEntityManager());
    // Only the container factory is asked for a manager, yet the log must show the native factory
    // being recreated before the container one.
    assertTrue(log, log.indexOf("Recreating native") >= 0 && log.indexOf("Recreating native") < log.indexOf("Recreating container"));
    assertEquals("RENAMED", descriptor(container.createEntityManager(), note).getTableName());
    assertEquals("RENAMED", descriptor(nativeEmf.createEntityManager(), note).getTableName());
  }

  @Test
  public void reloadedEntityLeavesJpqlParseCache() throws Exception {
    TestApp app = new TestApp()
        .write("META-INF/persistence.xml", TestApp.persistenceXml("parsecache", "<class>app.Note</class><class>app.Tag</class>"))
        .note("TEXT")
        .compile("Tag", "import javax.persistence.*; @Entity public class Tag { @Id @GeneratedValue public Long id; }");
    EntityManager em = app.createEntityManagerFactory("parsecache").createEntityManager();
    em.createQuery("SELECT n FROM Note n").getResultList();
    em.createQuery("SELECT t FROM Tag t").getResultList();
    // The same cache object is read after the reload, so removals show up in it directly.
    ConcurrentFixedCache cache = em.unwrap(Session.class).getProject().getJPQLParseCache();
    assertNotNull(cache.get("SELECT n FROM Note n"));

    app.note("BODY");
    ReloaderFactory.getInstance().checkAndReload(app.load("app.Note"));
    // Only the Note query is flushed; the Tag query, whose reference class was not reloaded, stays
    // cached.
    assertNull(cache.get("SELECT n FROM Note n"));
    assertNotNull(cache.get("SELECT t FROM Tag t"));
  }

  @Test
  public void sessionKeepsItsWeaverAcrossRedeploys() throws Exception {
    TestApp app = app("weaving", "NOTES");
    SEPersistenceUnitInfo info = app.unitInfo();
    Map<String, String> weavingOn = Collections.singletonMap("eclipselink.weaving", "true");
    // With weaving on, predeploy returns the class transformer, here a PersistenceWeaver holding
    // details of each class it will weave.
    PersistenceWeaver weaver = (PersistenceWeaver) new EntityManagerSetupImpl("weaving", "weaving").predeploy(info, weavingOn);
    Map<String, ClassDetails> details = weaver.getClassDetailsMap();

    EntityManagerSetupImpl redeployed = new EntityManagerSetupImpl("weaving", "weaving");
    // A second setup for the same unit name gets back the same weaver, but with a freshly built
    // class details map that still covers app/Note.
    assertSame(weaver, redeployed.predeploy(info, weavingOn));
    assertNotSame(details, weaver.getClassDetailsMap());
    assertTrue(weaver.getClassDetailsMap().containsKey("app/Note"));
    byte[] own = new byte[] { 1, 2, 3 };
    // For a class name under org/eclipse/persistence the weaver returns the very array it was
    // given.
    assertSame(own, weaver.transform(app.loader, "org/eclipse/persistence/Own", null, null, own));

    redeployed.undeploy();
    // After undeploy the next setup of that unit gets a new weaver, so reuse lasts only while a
    // setup is deployed.
    assertNotSame(weaver, new EntityManagerSetupImpl("weaving", "weaving").predeploy(info, weavingOn));
  }
}
