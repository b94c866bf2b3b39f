/*
 * Stand-in for the host's SDK: reads rebel.xml files, which map an application's class path root
 * to workspace directories: <application><classpath><dir name="..."/></classpath></application>.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.support.ResourceUtils;

public class RebelXmlIntegrationFactory {
  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();
  private static final String REBEL_XML = "rebel.xml";

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /** The directories of the rebel.xml at that root, a directory or a jar; null where it has none. */
  public RebelSource[] getRebelClassPathSources(URL root) {
    File file = ResourceUtils.getFile(root);
    return file == null ? null : getRebelClassPathSources(file);
  }

  public RebelSource[] getRebelClassPathSources(File root) {
    try {
      URL xml = null;
      if (new File(root, REBEL_XML).isFile()) {
        xml = new File(root, REBEL_XML).toURI().toURL();
      } else if (root.isFile()) {
        try (ZipFile zip = new ZipFile(root)) {
          if (zip.getEntry(REBEL_XML) != null) {
            xml = new URL("jar:" + root.toURI() + "!/" + REBEL_XML);
          }
        }
      }
      return xml == null ? null : read(xml).toArray(new RebelSource[0]);
    } catch (Exception e) {
      LoggerFactory.getLogger("Host").warn("Could not read the rebel.xml of {}", root, e);
      return null;
    }
  }

  static List<RebelSource> read(URL rebelXml) throws Exception {
    List<RebelSource> result = new ArrayList<RebelSource>();
    try (InputStream in = rebelXml.openStream()) {
      NodeList classpaths = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getElementsByTagName("classpath");
      for (int i = 0; i < classpaths.getLength(); i++) {
        NodeList dirs = ((Element) classpaths.item(i)).getElementsByTagName("dir");
        for (int j = 0; j < dirs.getLength(); j++) {
          result.add(new RebelSource(new File(((Element) dirs.item(j)).getAttribute("name"))));
        }
      }
    }
    return result;
  }
}
