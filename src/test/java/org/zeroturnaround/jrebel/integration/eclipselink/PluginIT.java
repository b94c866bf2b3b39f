/*
 * Checks the plug-in's hooks on EclipseLink: factories come out patched, the plug-in enables only
 * where EclipseLink classes are visible, and session and deploy logging reach the host log with
 * the password value left out.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;

import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.jrebel.integration.eclipselink.helper.JrEntityManagerFactory;

public class PluginIT {

  private static TestApp app(String unit) throws Exception {
    // Each unit gets a descriptor listing only app.Note and a freshly compiled Note whose text
    // column is TEXT, backed by an in-memory database named after the unit.
    return new TestApp().write("META-INF/persistence.xml", TestApp.persistenceXml(unit, "<class>app.Note</class>")).note("TEXT");
  }

  @Test
  public void eclipseLinkIsPatchedAsItLoads() throws Exception {
    EntityManagerFactory emf = app("plugin").createEntityManagerFactory("plugin");
    assertTrue(emf instanceof JrEntityManagerFactory);
  }

  @Test
  public void pluginDependsOnEclipseLink() {
    assertTrue(new EclipseLinkPlugin().checkDependencies(getClass().getClassLoader(), resources(getClass().getClassLoader())));
    // A loader with no URLs and a null parent sees only bootstrap classes, so no EclipseLink class
    // resource is found.
    ClassLoader withoutEclipseLink = new URLClassLoader(new URL[0], null);
    assertFalse(new EclipseLinkPlugin().checkDependencies(withoutEclipseLink, resources(withoutEclipseLink)));
  }

  private static ClassResourceSource resources(ClassLoader cl) {
    // Turns a class name into its resource path, so a.b.C becomes a/b/C.class.
    return name -> cl.getResource(name.replace('.', '/') + ".class");
  }

  @Test
  public void sessionLogReachesHostLog() throws Exception {
    final TestApp app = app("logging");
    String log = TestApp.hostLog(() -> app.createEntityManagerFactory("logging").createEntityManager());
    assertTrue(log, log.contains("[EclipseLink] INFO log: EclipseLink, version: "));
  }

  @Test
  public void deployPropertiesAreLoggedWithoutThePassword() throws Exception {
    final TestApp app = app("password");
    // The factory is created with the app's loader as context loader, so its persistence.xml is
    // found; the password arrives only as a property.
    String log = TestApp.hostLog(() -> app.call(() -> Persistence.createEntityManagerFactory("password",
        Collections.singletonMap("javax.persistence.jdbc.password", "s3cret")).createEntityManager()));
    assertTrue(log, log.contains("deploy Property:javax.persistence.jdbc.password="));
    assertFalse(log, log.contains("s3cret"));
  }
}
