/* Stand-in for the host's SDK. */
package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;

public class ResourceUtils {
  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  /** The file of a file: URL, else null. */
  public static File getFile(URL url) {
    if (!isFileURL(url)) {
      return null;
    }
    try {
      return new File(url.toURI());
    } catch (URISyntaxException | IllegalArgumentException e) {
      return new File(url.getPath());
    }
  }
}
