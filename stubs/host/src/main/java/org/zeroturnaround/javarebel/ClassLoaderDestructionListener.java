/* Stand-in for the host's SDK: told when the host destroys a class loader. */
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  void onDestroy(ClassLoader cl);
}
