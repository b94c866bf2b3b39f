/*
 * Checks that a MOXy JAXB context follows a reloaded class: Item is compiled with root element
 * before, then recompiled as after, and the same context must then marshal the new name.
 */
package org.zeroturnaround.jrebel.integration.eclipselink;

import static org.junit.Assert.assertTrue;

import java.io.StringWriter;

import javax.xml.bind.JAXBContext;

import org.eclipse.persistence.jaxb.JAXBContextFactory;
import org.junit.Test;

public class MoxyIT {
  private static final int CHECK_INTERVAL = 100;

  static {
    // A context checks its classes at most once a check interval; set before MOXy loads.
    System.setProperty("rebel.check_interval", String.valueOf(CHECK_INTERVAL));
  }

  /**
   * Marshals a fresh instance made through the class's no-argument constructor, so the output
   * shows the root element the context currently maps.
   */
  private static String marshal(JAXBContext context, Class<?> item) throws Exception {
    StringWriter xml = new StringWriter();
    context.createMarshaller().marshal(item.newInstance(), xml);
    return xml.toString();
  }

  private static TestApp item(TestApp app, String element) throws Exception {
    return app.compile("Item", "@javax.xml.bind.annotation.XmlRootElement(name = \"" + element + "\") public class Item {}");
  }

  @Test
  public void contextRefreshesAfterItsClassIsReloaded() throws Exception {
    TestApp app = item(new TestApp(), "before");
    Class<?> item = app.load("app.Item");
    JAXBContext context = JAXBContextFactory.createContext(new Class<?>[] { item }, null);
    assertTrue(marshal(context, item).contains("<before"));

    item(app, "after");
    // Sleeping two intervals, 200 ms, leaves room for at least one class check before the second
    // marshal.
    Thread.sleep(2 * CHECK_INTERVAL);
    String xml = marshal(context, item);
    assertTrue(xml, xml.contains("<after"));
  }
}
