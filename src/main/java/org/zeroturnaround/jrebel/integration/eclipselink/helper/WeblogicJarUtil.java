package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class WeblogicJarUtil {
  private static final Logger log = LoggerFactory.getLogger("EclipseLink");
  /** The extract directory of the WAR whose WebAppModule.prepare() runs on this thread. */
  private static final ThreadLocal<File> extractDir = new ThreadLocal<File>();

  public static void rememberExtractDir(File dir) {
    extractDir.set(dir);
  }

  public static void forgetExtractDir() {
    extractDir.remove();
  }

  /**
   * Fixes list of jar files produced by createJarFileUrls method from BasePersistenceUnitInfo,
   * adding jars found in the lib dir next to the transparent persistence.xml
   */
  public static List<URL> fixJarFiles(List<URL> jarFileUrls, String[] jarNames, ClassLoader cl) {
    // Only the first transparent descriptor whose lib dir resolves is used. Later ones are tried
    // only after a resolve failure. With none, the unit root of the WAR being prepared is used,
    // and outside a prepare the input comes back unchanged.
    Enumeration<URL> transparent = IntegrationFactory.getInstance().getTransparentResources(cl, "META-INF/persistence.xml");

    while (transparent.hasMoreElements()) {
      URL res = transparent.nextElement();
      try {
        return fixJarFiles(jarFileUrls, jarNames, resolveLibDir(res));
      } catch (Exception e) {
        log.warn("Failed to extract lib dir from transparent url", e);
      }
    }

    if (extractDir.get() != null) {
      return fixJarFiles(jarFileUrls, jarNames, new File(extractDir.get(), "WEB-INF/classes"));
    }
    return jarFileUrls;
  }

  /**
   * Examples: file:/p/META-INF/persistence.xml, jar:file:/p/app.jar!/META-INF/persistence.xml and
   * zip:/p/app.jar!/... all give /p/. A zip URL without a leading slash gains one, as in
   * zip:C:/p/a.jar to file:/C:/p/a.jar.
   */
  protected static File resolveLibDir(URL persistenceXmlUrl) throws MalformedURLException, IllegalArgumentException {
    URL libUrl;
    if ("file".equals(persistenceXmlUrl.getProtocol())) {
      libUrl = new URL(persistenceXmlUrl, "../.");
    } else if ("jar".equals(persistenceXmlUrl.getProtocol()) || "zip".equals(persistenceXmlUrl.getProtocol())) {
      String urlString = persistenceXmlUrl.toString();
      if ("zip".equals(persistenceXmlUrl.getProtocol())) {
        if (urlString.startsWith("zip:/")) {
          urlString = urlString.replaceFirst("^zip:", "file:");
        } else {
          urlString = urlString.replaceFirst("^zip:", "file:/");
        }
      } else {
        urlString = urlString.replaceFirst("^jar:", "");
      }
      // A jar or zip URL without "!/" throws here; the caller catches it and tries the next
      // resource.
      urlString = urlString.substring(0, urlString.indexOf("!/"));
      libUrl = new URL(new URL(urlString), ".");
    } else {
      throw new IllegalArgumentException("Unsupported URL scheme: " + persistenceXmlUrl.getProtocol());
    }

    return ResourceUtil.getFileFromURL(libUrl);
  }

  protected static List<URL> fixJarFiles(List<URL> jarFileUrls, String[] jarNames, File libDir) {
    log.info("jarFileUrls: {}", jarFileUrls);
    log.info("jarNames: {}", Arrays.asList(jarNames));
    log.info("libDir: {}", libDir);

    // A name counts as resolved when any existing URL path ends with it.
    Set<String> unresolved = new HashSet<String>(Arrays.asList(jarNames));

    for (URL jarFile : jarFileUrls) {
      for (String jarName : jarNames) {
        if (jarFile.getPath().endsWith(jarName)) {
          unresolved.remove(jarName);
        }
      }
    }

    if (!unresolved.isEmpty() && libDir.exists()) {
      // The list is copied before anything is added, so the caller's list is never modified.
      jarFileUrls = new ArrayList<URL>(jarFileUrls);
      for (String candidate : unresolved) {
        File jar = new File(libDir, candidate);
        if (jar.exists()) {
          try {
            jarFileUrls.add(jar.toURI().toURL());
          } catch (MalformedURLException e) {
            // A jar whose URL cannot be formed is logged and left out.
            log.warn("Invalid URL: {}", e);
          }
        }
      }
    }
    log.info("jarFileUrls corrected: {}", jarFileUrls);

    return jarFileUrls;
  }
}
