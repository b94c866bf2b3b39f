/*
 * Remaps a persistence unit root URL, and the jar-file entries relative to it, onto the roots that
 * the integration exposes as transparent resources for the same descriptor. storeTransparentRoots
 * records the transparent roots per class loader and per archive root directory.
 * getTransparentRootUrl and getJarFileUrls look that record up later, using the file of the mapped
 * root as the key. When no match is found, each lookup falls back to the unmapped URL.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.eclipse.persistence.internal.jpa.deployment.PersistenceUnitProcessor;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class TransparentPersistenceRoots {
  private static final Logger log = LoggerFactory.getLogger("EclipseLink");
  /**
   * The weak keys let an entry disappear once its class loader is no longer reachable elsewhere.
   * The inner map is keyed by the archive root directory.
   */
  private static final Map<ClassLoader, Map<File, RootsTracker>> trackingMap = new WeakHashMap<ClassLoader, Map<File, RootsTracker>>();

  /**
   * A single instance is shared by every archive root recorded in one store call.
   */
  static class RootsTracker {
    final String descriptorPath;
    final Set<?> archiveSet;
    final Set<URL> transparentRoots;

    RootsTracker(Set<?> archiveSet, Set<URL> transparentRoots, String descriptorPath) {
      this.archiveSet = archiveSet;
      this.transparentRoots = transparentRoots;
      this.descriptorPath = descriptorPath;
    }
  }

  /**
   * Transparent roots are listed before the lock is taken, so resource lookup does not run under
   * it. A null loader stores nothing, and a later store for the same root directory replaces the
   * earlier record.
   */
  public static void storeTransparentRoots(Set<?> archiveSet, ClassLoader loader, String descriptorPath) {
    if (loader == null) return;

    Set<URL> transparentRoots = findTransparentRoots(loader, descriptorPath);

    synchronized (trackingMap) {
      Map<File, RootsTracker> roots = trackingMap.get(loader);
      if (roots == null) {
        roots = new HashMap<File, RootsTracker>();
        trackingMap.put(loader, roots);
      }

      for (Object archive : archiveSet) {
        // Each archive element must expose a no-argument getRootURL method returning a URL, or
        // this cast fails.
        URL url = (URL) ReflectionUtil.invoke(archive, "getRootURL");
        File root = ResourceUtils.getFile(url);
        // Roots that do not resolve to a local file are skipped, so they can never be found by a
        // later lookup.
        if (root != null) {
          log.info("Save transparent root of {}/{} from {}", new Object[]{root, descriptorPath, MiscUtil.identityToString(loader)});
          roots.put(root, new RootsTracker(archiveSet, transparentRoots, descriptorPath));
        }
      }
    }
  }

  public static URL getTransparentRootUrl(ClassLoader cl, URL mappedUrl) {
    log.info("Getting transparent root url for: {} in {}", mappedUrl, MiscUtil.identityToString(cl));

    File root = ResourceUtils.getFile(mappedUrl);
    RootsTracker tracker = getTransparentRoots(cl, mappedUrl);
    // Without a stored record, the mapped root must itself hold META-INF/persistence.xml, and the
    // loader's transparent descriptors are then searched directly.
    if (tracker == null) {
      try {
        String descriptorPath = "META-INF/persistence.xml";
        if (!new File(root, descriptorPath).exists()) {
          return mappedUrl;
        }

        Enumeration<URL> resources = IntegrationFactory.getInstance().getTransparentResources(cl, descriptorPath);
        while (resources != null && resources.hasMoreElements()) {
          URL transparentXml = resources.nextElement();
          if (transparentXml != null) {
            URL source = computePURootURL(transparentXml, descriptorPath);
            RebelSource[] rs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(source);
            if (rs != null) {
              for (RebelSource r : rs) {
                // A candidate is accepted only when one of its rebel.xml class path sources is the
                // mapped root's own directory and that directory contains the descriptor.
                if (root.equals(r.getDir()) && new File(r.getDir(), descriptorPath).exists()) {
                  log.info("Getting special transparent root mapped into: {}", source);
                  return source;
                }
              }
            }
          }
        }
        return mappedUrl;
      } catch (Throwable t) {
        log.warn("Could not list transparent jpa roots", t);
        return mappedUrl;
      }
    } else {
      for (URL candidate : tracker.transparentRoots) {
        try {
          // Two probes are made for each candidate. For a directory root file:/w/classes/ the
          // first probe is file:/w/classes/META-INF/persistence.xml. For file:/w/app.jar the
          // second probe is jar:file:/w/app.jar!/META-INF/persistence.xml.
          if (exists(new URL(candidate, tracker.descriptorPath)) || exists(new URL("jar:" + candidate.toExternalForm() + "!/" + tracker.descriptorPath))) {
            RebelSource[] rs = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(candidate);
            if (rs != null) {
              for (RebelSource r : rs) {
                if (root.equals(r.getDir()) && new File(r.getDir(), tracker.descriptorPath).exists()) {
                  log.info("Getting transparent root mapped into: {}", candidate);
                  return candidate;
                }
              }
            }
          }
        } catch (MalformedURLException e) {
          // A candidate that cannot form a probe URL is skipped, and the loop goes on to the next
          // root.
          continue;
        }
      }
      return mappedUrl;
    }
  }

  /**
   * The result follows the order of jarFiles, and one name may expand to several URLs. An empty
   * collection gives an empty list. A malformed URL aborts the whole call with a RuntimeException
   * that names the jar and the root.
   */
  public static List<URL> getJarFileUrls(ClassLoader cl, URL persistenceUnitRootUrl, Collection<String> jarFiles) {
    List<URL> jarFileUrls = new ArrayList<URL>();
    for (String jarFile : jarFiles) {
      try {
        jarFileUrls.addAll(remapJarFile(cl, persistenceUnitRootUrl, jarFile));
      } catch (MalformedURLException e) {
        throw new RuntimeException(describe(persistenceUnitRootUrl, jarFile), e);
      }
    }
    return jarFileUrls;
  }

  private static Set<URL> remapJarFile(ClassLoader cl, URL mappedRoot, String jarFile) throws MalformedURLException {
    log.info("Trying to remap jar file root: {} in jarfile: {}", mappedRoot, jarFile);
    URL unambiguousMatch = getTransparentJar(cl, mappedRoot, jarFile);
    if (unambiguousMatch != null) {
      return mapToRebelSources(unambiguousMatch);
    } else {
      log.warn("skipped remapping {}", describe(mappedRoot, jarFile));
      // The name is resolved against the mapped root, so the root file:/d/app/ and the name
      // lib/x.jar give file:/d/app/lib/x.jar.
      return Collections.singleton(new URL(mappedRoot, jarFile));
    }
  }

  private static String describe(URL persistenceUnitRootUrl, String jarFile) {
    return String.format("persistence.xml jar-file %s in %s", jarFile, persistenceUnitRootUrl);
  }

  /**
   * rebel.xml sources are consulted only for file URLs. If sources exist but none of their
   * directories exist, the result is empty and the jar contributes no URL.
   */
  private static Set<URL> mapToRebelSources(URL jar) throws MalformedURLException {
    log.info("Mapping url {} to rebel sources", jar);
    if (ResourceUtils.isFileURL(jar)) {
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(ResourceUtils.getFile(jar));
      if (sources != null && sources.length != 0) {
        return getExistingDirectories(sources);
      }
    }
    log.info("no rebel.xml mappings found for " + jar);
    return Collections.singleton(jar);
  }

  private static Set<URL> getExistingDirectories(RebelSource[] sources) throws MalformedURLException {
    Set<URL> dirs = new HashSet<URL>();
    for (RebelSource source: sources) {
      File dir = source.getDir();
      if (dir.exists()) {
        dirs.add(dir.toURI().toURL());
      }
    }
    return dirs;
  }

  /**
   * Resolves the jar name against each stored root. No record, or two existing matches that are
   * different files, gives null. Matches that point to the same canonical file count as one.
   */
  private static URL getTransparentJar(ClassLoader cl, URL mappedRoot, String jarFile) throws MalformedURLException {
    RootsTracker tracker = getTransparentRoots(cl, mappedRoot);
    if (tracker == null) {
      return null;
    }

    URL viableCandidate = null;
    for (URL root : tracker.transparentRoots) {
      URL candidate = new URL(root, jarFile);
      if (exists(candidate)) {
        if (viableCandidate != null && !isSameFile(viableCandidate, candidate)) {
          return null;
        }
        viableCandidate = candidate;
      }
    }
    return viableCandidate;
  }

  /**
   * URLs that cannot be turned into files throw here and count as different. Two such matches
   * therefore make getTransparentJar give up.
   */
  private static boolean isSameFile(URL one, URL other) {
    try {
      // intentionally comparing canonical file system paths to follow symbolic links
      return new File(one.toURI()).getCanonicalPath().equals(new File(other.toURI()).getCanonicalPath());
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Opening a stream serves as the existence probe and works for both file and jar URLs. Only an
   * IOException counts as missing.
   */
  private static boolean exists(URL url) {
    try {
      url.openStream().close();
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  private static RootsTracker getTransparentRoots(ClassLoader cl, URL mappedUrl) {
    synchronized (trackingMap) {
      Map<File, RootsTracker> roots = trackingMap.get(cl);
      if (roots == null) {
        return null;
      }

      // A URL that does not map to a file gives a null key. Nothing is ever stored under null, so
      // the lookup returns null.
      File root = ResourceUtils.getFile(mappedUrl);
      return roots.get(root);
    }
  }

  /**
   * Descriptors inside a jar yield no roots. A listing failure is logged, and the roots collected
   * so far are returned.
   */
  private static Set<URL> findTransparentRoots(ClassLoader loader, String descriptorPath) {
    if (descriptorPath.contains("!/")) {
      // jpa descriptor inside a jar is not supported
      log.warn("unsupported jpa descriptor path: " + descriptorPath);
      return Collections.emptySet();
    }
    log.info("Providing transparent paths for {}", descriptorPath);
    Set<URL> roots = new HashSet<URL>();
    try {
      Enumeration<URL> resources = IntegrationFactory.getInstance().getTransparentResources(loader, descriptorPath);
      while (resources != null && resources.hasMoreElements()) {
        URL transparentXml = resources.nextElement();
        if (transparentXml != null) {
           // Collecting into a set drops descriptors that resolve to the same root.
           roots.add(computePURootURL(transparentXml, descriptorPath));
        }
      }
    } catch (Throwable t) {
      log.warn("Could not list transparent jpa roots", t);
    }
    return roots;
  }

  /**
   * Falls back to the single-argument computePURootURL when the two-argument variant is missing.
   */
  private static URL computePURootURL(URL transparentXml, String descriptorPath) throws IOException, URISyntaxException {
    try {
      return PersistenceUnitProcessor.computePURootURL(transparentXml, descriptorPath);
    } catch (NoSuchMethodError t) {
      return (URL) ReflectionUtil.invokeStaticByArgs(
          PersistenceUnitProcessor.class, "computePURootURL", new Object[]{transparentXml}
      );
    }
  }
}
