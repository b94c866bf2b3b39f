/*
 * Stand-in for WebLogic's persistence unit (WebLogic is a host program that is not rebuilt): only
 * what the plug-in's processor and the code it injects touch. Like the server, it keeps only the
 * jar-file entries that stand at the unit root.
 */
package weblogic.persistence;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.persistence.internal.jpa.deployment.SEPersistenceUnitInfo;

public class BasePersistenceUnitInfo extends SEPersistenceUnitInfo {
  private final List<URL> jarFileUrls = new ArrayList<URL>();
  private final Descriptor dd;
  private final ClassLoader cl;

  /** A unit that lists no classes: it manages those found under its root. */
  public BasePersistenceUnitInfo(String name, URL root, ClassLoader cl, String... jarFiles) throws MalformedURLException {
    setPersistenceUnitName(name);
    setPersistenceUnitRootUrl(root);
    setClassLoader(cl);
    setNewTempClassLoader(cl);
    setExcludeUnlistedClasses(false);
    this.cl = cl;
    this.dd = new Descriptor(jarFiles);
    createJarFileUrls();
  }

  private void createJarFileUrls() throws MalformedURLException {
    for (String jarFile : dd.getJarFiles()) {
      URL jar = new URL(getPersistenceUnitRootUrl(), jarFile);
      if (new File(jar.getPath()).exists()) {
        jarFileUrls.add(jar);
      }
    }
  }

  @Override
  public List<URL> getJarFileUrls() {
    return jarFileUrls;
  }

  /** The unit's entry in persistence.xml. */
  public static class Descriptor {
    private final String[] jarFiles;

    Descriptor(String[] jarFiles) {
      this.jarFiles = jarFiles;
    }

    public String[] getJarFiles() {
      return jarFiles;
    }
  }
}
