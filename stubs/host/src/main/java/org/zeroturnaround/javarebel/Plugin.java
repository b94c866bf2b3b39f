/* Stand-in for the host's SDK: what a plug-in implements for the host to enable it. */
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
