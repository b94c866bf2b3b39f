/*
 * Stand-in for WebLogic's web application module (WebLogic is a host program that is not
 * rebuilt): prepare() deploys the persistence units of a WAR extracted into a directory.
 */
package weblogic.servlet.internal;

import java.io.File;
import java.util.concurrent.Callable;

public class WebAppModule {
  private final War war;
  private final Callable<?> persistenceUnits;

  public WebAppModule(File extractDir, Callable<?> persistenceUnits) {
    this.war = new War(extractDir);
    this.persistenceUnits = persistenceUnits;
  }

  public void prepare() throws Exception {
    persistenceUnits.call();
  }

  public static class War {
    private final File extractDir;

    War(File extractDir) {
      this.extractDir = extractDir;
    }

    public File getExtractDir() {
      return extractDir;
    }
  }
}
