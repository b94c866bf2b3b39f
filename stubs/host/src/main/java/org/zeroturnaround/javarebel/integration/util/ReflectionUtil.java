/* Stand-in for the host's SDK: reflective calls, also of non-public methods. */
package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ReflectionUtil {
  /** Calls the method of that name without parameters, declared in the object's class or above. */
  public static Object invoke(Object o, String methodName) {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(methodName) && m.getParameterTypes().length == 0) {
          return call(m, o, new Object[0]);
        }
      }
    }
    throw new IllegalArgumentException("No method " + methodName + "() in " + o.getClass().getName());
  }

  /** Calls the static method of that name whose parameters take these arguments. */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object[] args) {
    for (Method m : klass.getDeclaredMethods()) {
      if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && takes(m.getParameterTypes(), args)) {
        return call(m, null, args);
      }
    }
    throw new IllegalArgumentException("No static method " + methodName + " in " + klass.getName() + " for these arguments");
  }

  private static boolean takes(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static Object call(Method m, Object target, Object[] args) {
    try {
      m.setAccessible(true);
      return m.invoke(target, args);
    } catch (InvocationTargetException e) {
      throw new RuntimeException(e.getTargetException());
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }
}
