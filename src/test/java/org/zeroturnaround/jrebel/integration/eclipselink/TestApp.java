/*
 * Builds throwaway applications for the integration tests: a temp directory is filled with
 * descriptors and freshly compiled classes, then read through a loader over it or handed to
 * EclipseLink as a persistence unit; static helpers produce the XML, database settings and
 * descriptor lookups, and capture what is written to standard error.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.tools.ToolProvider;

import org.eclipse.persistence.descriptors.ClassDescriptor;
import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;
import org.eclipse.persistence.sessions.Session;

/**
 * An application deployed from a directory, as a build leaves it: its descriptors, its compiled
 * entity app.Note and a class loader over it.
 */
class TestApp {
  /**
   * Root of the application; files written or compiled later land here and are seen by the same
   * loader.
   */
  final File dir;
  final URLClassLoader loader;

  TestApp() throws IOException {
    dir = Files.createTempDirectory("app").toFile();
    // The parent is the test's loader, so JPA and EclipseLink classes resolve there while app
    // classes come from dir.
    loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, TestApp.class.getClassLoader());
  }

  TestApp write(String path, String content) throws IOException {
    File file = new File(dir, path);
    // Creates missing folders, so paths such as WEB-INF/lib/extra.jar can be written in one call.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    return this;
  }

  /** Compiles one class of package app into the application. */
  TestApp compile(String simpleName, String source) throws IOException {
    // Sources go to a separate temp folder so that only class files end up in dir.
    File src = new File(Files.createTempDirectory("src").toFile(), simpleName + ".java");
    Files.write(src.toPath(), ("package app; " + source).getBytes(StandardCharsets.UTF_8));
    // -proc:none skips annotation processors found on the test classpath; a nonzero compiler
    // result fails the test.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-proc:none", "-d", dir.getPath(), "-cp",
        System.getProperty("java.class.path"), src.getPath()));
    return this;
  }

  TestApp note(String column) throws IOException {
    // Recompiling with another column name rewrites app/Note.class in place, which is how tests
    // change the entity's mapping.
    return compile("Note", "import javax.persistence.*; @Entity public class Note {"
        + " @Id @GeneratedValue public Long id; @Column(name = \"" + column + "\") public String text; }");
  }

  Class<?> load(String className) throws ClassNotFoundException {
    return loader.loadClass(className);
  }

  /** Runs in the application's context, where EclipseLink looks for its units. */
  <T> T call(Callable<T> task) throws Exception {
    ClassLoader old = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(loader);
    try {
      return task.call();
    } finally {
      // The previous context loader is restored even when the task throws.
      Thread.currentThread().setContextClassLoader(old);
    }
  }

  EntityManagerFactory createEntityManagerFactory(final String unit) throws Exception {
    return call(() -> Persistence.createEntityManagerFactory(unit));
  }

  /** The application's unit as EclipseLink reads it, which plays a container's unit. */
  SEPersistenceUnitInfo unitInfo() {
    // Takes the first archive with a persistence.xml that the loader finds, and the first unit in
    // it.
    return PersistenceUnitProcessor.getPersistenceUnits(PersistenceUnitProcessor.findPersistenceArchives(loader).iterator().next(), loader).get(0);
  }

  /** The descriptor that the manager's session uses for that class now. */
  static ClassDescriptor descriptor(EntityManager em, Class<?> entity) {
    return em.unwrap(Session.class).getClassDescriptor(entity);
  }

  static String column(EntityManager em, Class<?> entity) {
    // Reads the column name of the mapping for attribute text, e.g. TEXT for a Note compiled by
    // note("TEXT").
    return descriptor(em, entity).getMappingForAttributeName("text").getField().getName();
  }

  /** The settings of an in-memory database of that name, created from the mapping. */
  static Map<String, String> database(String name) {
    Map<String, String> properties = new HashMap<String, String>();
    // DB_CLOSE_DELAY=-1 keeps an in-memory H2 database alive after its last connection closes, and
    // create-or-extend-tables makes EclipseLink create missing tables or add missing columns.
    properties.put("javax.persistence.jdbc.url", "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
    properties.put("eclipselink.ddl-generation", "create-or-extend-tables");
    return properties;
  }

  static String persistenceXml(String unit, String entries) {
    StringBuilder properties = new StringBuilder();
    for (Map.Entry<String, String> property : database(unit).entrySet()) {
      properties.append("<property name=\"").append(property.getKey()).append("\" value=\"").append(property.getValue()).append("\"/>");
    }
    // Only the classes named in entries are managed, as unlisted classes are excluded.
    return "<persistence version=\"2.0\" xmlns=\"http://java.sun.com/xml/ns/persistence\">"
        + "<persistence-unit name=\"" + unit + "\"><provider>org.eclipse.persistence.jpa.PersistenceProvider</provider>"
        + entries + "<exclude-unlisted-classes>true</exclude-unlisted-classes><properties>" + properties
        + "</properties></persistence-unit></persistence>";
  }

  static String ormXml(String table) {
    return "<entity-mappings xmlns=\"http://java.sun.com/xml/ns/persistence/orm\" version=\"2.0\">"
        + "<entity class=\"app.Note\"><table name=\"" + table + "\"/></entity></entity-mappings>";
  }

  /** What the host logs while the task runs. */
  static String hostLog(Callable<?> task) throws Exception {
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    System.setErr(new PrintStream(log, true));
    try {
      task.call();
    } finally {
      System.setErr(err);
    }
    // System.err is restored in finally, so a throwing task does not leave output redirected.
    return log.toString();
  }
}
