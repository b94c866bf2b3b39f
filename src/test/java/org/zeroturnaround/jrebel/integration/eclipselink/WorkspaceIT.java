/*
 * Checks that units deployed from build output follow rebel.xml to the workspace: the session
 * name, jar file URLs and mapping file come from there, and later edits in the workspace reach the
 * factory; a unit read from a persistence.xml inside a jar still deploys.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.integration.eclipselink.TestApp.descriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.eclipse.persistence.sessions.Session;
import org.junit.Test;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;

public class WorkspaceIT {

  static String rebelXml(File dir) {
    return "<application><classpath><dir name=\"" + dir.getPath() + "\"/></classpath></application>";
  }

  /**
   * The deployed classes directory maps to a workspace directory, whose rebel.xml names the
   * deployed directory in turn. The workspace holds the descriptor and its mapping file, and the
   * jar of the jar-file entry, whose own rebel.xml maps it to the workspace directory.
   */
  @Test
  public void unitResolvesToItsWorkspace() throws Exception {
    String persistenceXml = TestApp.persistenceXml("workspace", "<jar-file>model.jar</jar-file><class>app.Note</class>");
    TestApp workspace = new TestApp().write("META-INF/persistence.xml", persistenceXml).write("META-INF/orm.xml", TestApp.ormXml("NOTES"));
    TestApp app = new TestApp().write("META-INF/persistence.xml", persistenceXml).write("rebel.xml", rebelXml(workspace.dir)).note("TEXT");
    workspace.write("rebel.xml", rebelXml(app.dir));
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(workspace.dir, "model.jar")))) {
      jar.putNextEntry(new ZipEntry("rebel.xml"));
      // The jar is closed by try-with-resources before the factory reads it.
      jar.write(rebelXml(workspace.dir).getBytes("UTF-8"));
    }

    EntityManagerFactory emf = app.createEntityManagerFactory("workspace");
    Class<?> note = app.load("app.Note");
    // The session name must include the workspace URI, showing the unit was deployed from there.
    assertTrue(emf.createEntityManager().unwrap(Session.class).getName().contains(workspace.dir.toURI().toString()));
    // The jar-file list holds exactly the workspace directory, not model.jar itself.
    assertEquals(Collections.singletonList(workspace.dir.toURI().toURL()), ((JrEntityManagerFactory) emf).getSetupImpl().getPersistenceUnitInfo().getJarFileUrls());
    assertEquals("NOTES", descriptor(emf.createEntityManager(), note).getTableName());

    workspace.write("META-INF/orm.xml", TestApp.ormXml("RENAMED"));
    // Rewriting only the workspace orm.xml must reach the same factory's next manager.
    assertEquals("RENAMED", descriptor(emf.createEntityManager(), note).getTableName());
  }

  @Test
  public void unitWhoseDescriptorIsInsideAJarKeepsItsRoot() throws Exception {
    TestApp app = new TestApp().note("TEXT");
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(app.dir, "model.jar")))) {
      jar.putNextEntry(new ZipEntry("META-INF/persistence.xml"));
      jar.write(TestApp.persistenceXml("embedded", "<class>app.Note</class>").getBytes("UTF-8"));
    }
    // eclipselink.persistencexml makes EclipseLink read the descriptor from inside model.jar
    // instead of META-INF/persistence.xml.
    EntityManagerFactory emf = app.call(() -> Persistence.createEntityManagerFactory("embedded",
        Collections.singletonMap("eclipselink.persistencexml", "model.jar!/META-INF/persistence.xml")));
    // With no mapping file the table takes Note's default name, NOTE.
    assertEquals("NOTE", descriptor(emf.createEntityManager(), app.load("app.Note")).getTableName());
  }
}
