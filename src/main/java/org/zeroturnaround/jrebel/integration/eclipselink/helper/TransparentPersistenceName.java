/*
 * Holds a persistence unit name together with its root URL. The constructor remaps the root once
 * through TransparentPersistenceRoots for the given class loader, and both values are fixed
 * afterwards.
 */
package org.zeroturnaround.jrebel.integration.eclipselink.helper;

import java.net.MalformedURLException;
import java.net.URL;

public class TransparentPersistenceName {
  private final URL rootUrl;
  private final String puName;

  public TransparentPersistenceName(URL rootUrl, String puName, ClassLoader cl) {
    URL transparentRootUrl = TransparentPersistenceRoots.getTransparentRootUrl(cl, rootUrl);
    transparentRootUrl = removeTrailingSlash(transparentRootUrl, rootUrl);
    this.rootUrl = transparentRootUrl;
    this.puName = puName;
  }

  /**
   * When the original root is a file URL ending in "/", the remapped URL is kept exactly as is.
   * Otherwise a remapped file URL that ends in "/" loses that slash, so file:/a/b/ becomes
   * file:/a/b. If the trimmed string cannot form a URL, the untrimmed URL is returned.
   */
  private static URL removeTrailingSlash(URL url, URL rootUrl) {
    String rootUrlString = rootUrl.toString();
    if (rootUrlString.startsWith("file:") && rootUrlString.endsWith("/")) {
      return url;
    }
    String urlString = url.toString();
    if (urlString.startsWith("file:") && urlString.endsWith("/")) {
      try {
        url = new URL(urlString.substring(0, urlString.length() - 1));
      } catch (MalformedURLException e) {
        // ignore
      }
    }
    return url;
  }

  public URL getRootUrl() {
    return rootUrl;
  }

  public String getPuName() {
    return puName;
  }
}
