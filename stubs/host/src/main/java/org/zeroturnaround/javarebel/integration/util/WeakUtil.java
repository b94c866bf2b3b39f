/* Stand-in for the host's SDK: listener wrappers that do not keep the listener alive. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;

public class WeakUtil {
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<ClassLoaderDestructionListener>(listener);
    return new ClassLoaderDestructionListener() {
      @Override
      public void onDestroy(ClassLoader cl) {
        ClassLoaderDestructionListener l = ref.get();
        if (l != null) {
          l.onDestroy(cl);
        }
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    final int priority = listener.priority();
    return new ClassEventListener() {
      @Override
      public void onClassEvent(int eventType, Class<?> klass) {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      @Override
      public int priority() {
        return priority;
      }
    };
  }
}
