/*
 * Runs the plug-in against WebLogic and Liberty classes: WebLogic units must find jar files beside
 * a workspace or in a war's library folder, a WebLogic container factory must pick up an entity
 * added to the workspace, and Liberty must read a workspace mapping file and log a failing
 * provider.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.descriptor;
import static org.zeroturnaround.jrebel.integration.eclipselink.WorkspaceIT.rebelXml;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

import org.eclipse.persistence.jpa.PersistenceProvider;
import org.junit.Test;

import com.ibm.ws.jpa.management.JPAPUnitInfo;

import weblogic.persistence.BasePersistenceUnitInfo;
import weblogic.servlet.internal.WebAppModule;

public class ServersIT {

  @Test
  public void weblogicFindsJarsMissingFromTheDeployedRoot() throws Exception {
    TestApp workspace = new TestApp().write("META-INF/persistence.xml", "<persistence/>").write("extra.jar", "");
    TestApp deployed = new TestApp().write("rebel.xml", rebelXml(workspace.dir));
    // The deployed root lacks extra.jar, but its rebel.xml points at the workspace, so the jar URL
    // resolves to the workspace copy.
    assertEquals(Collections.singletonList(new File(workspace.dir, "extra.jar").toURI().toURL()),
        new BasePersistenceUnitInfo("nextToWorkspace", deployed.dir.toURI().toURL(), deployed.loader, "extra.jar").getJarFileUrls());

    final TestApp war = new TestApp().write("WEB-INF/classes/META-INF/persistence.xml", "<persistence/>").write("WEB-INF/lib/extra.jar", "");
    final URL archive = new TestApp().dir.toURI().toURL();
    final List<URL> found = new ArrayList<URL>();
    // The unit is built from within prepare, with an unrelated empty archive root, so the relative
    // ../lib/extra.jar must resolve against WEB-INF/classes of the war.
    new WebAppModule(war.dir, () -> found.addAll(new BasePersistenceUnitInfo("inWar", archive, war.loader, "../lib/extra.jar").getJarFileUrls())).prepare();
    // Canonical files compare equal despite the .. segment or differing spellings of the same
    // path.
    assertEquals(new File(war.dir, "WEB-INF/lib/extra.jar").getCanonicalFile(), new File(found.get(0).toURI()).getCanonicalFile());
  }

  @Test
  public void weblogicContainerFactoryPicksUpNewWorkspaceEntity() throws Exception {
    TestApp workspace = new TestApp().note("TEXT");
    TestApp deployed = new TestApp().write("rebel.xml", rebelXml(workspace.dir));
    // The host's class loaders serve the classes of the workspace.
    URLClassLoader loader = new URLClassLoader(new URL[] { deployed.dir.toURI().toURL(), workspace.dir.toURI().toURL() }, getClass().getClassLoader());
    BasePersistenceUnitInfo unit = new BasePersistenceUnitInfo("weblogic", deployed.dir.toURI().toURL(), loader);
    EntityManagerFactory emf = new PersistenceProvider().createContainerEntityManagerFactory(unit, TestApp.database("weblogic"));
    // The unit's root is the deployed directory, yet Note is compiled only into the workspace.
    assertNotNull(descriptor(emf.createEntityManager(), loader.loadClass("app.Note")));

    // Tag is compiled after the factory exists; the next manager must already have a descriptor
    // for it.
    workspace.compile("Tag", "import javax.persistence.*; @Entity public class Tag { @Id @GeneratedValue public Long id; }");
    assertNotNull(descriptor(emf.createEntityManager(), loader.loadClass("app.Tag")));
  }

  @Test
  public void libertyFindsWorkspaceMappingFileAndLogsFailures() throws Exception {
    TestApp workspace = new TestApp().write("META-INF/orm.xml", TestApp.ormXml("WORKSPACE"));
    TestApp deployed = new TestApp().write("rebel.xml", rebelXml(workspace.dir)).note("TEXT");
    URL root = deployed.dir.toURI().toURL();
    JPAPUnitInfo unit = new JPAPUnitInfo(PersistenceProvider.class.getName(), "liberty", root, deployed.loader);
    unit.getManagedClassNames().add("app.Note");
    unit.getProperties().putAll(TestApp.database("liberty"));
    // The deployed directory has no orm.xml, so the WORKSPACE table can only come from the
    // workspace mapping file reached through rebel.xml.
    assertEquals("WORKSPACE", descriptor(unit.createEMFactory().createEntityManager(), deployed.load("app.Note")).getTableName());

    // The provider class name does not exist, so createEMFactory fails; the test only requires
    // that the failure is logged with provider and unit name.
    final JPAPUnitInfo broken = new JPAPUnitInfo("no.such.Provider", "broken", root, deployed.loader);
    String log = TestApp.hostLog(() -> {
      try {
        return broken.createEMFactory();
      } catch (PersistenceException expected) {
        return null;
      }
    });
    assertTrue(log, log.contains("createEMFactory failure in no.such.Provider broken"));
  }
}
