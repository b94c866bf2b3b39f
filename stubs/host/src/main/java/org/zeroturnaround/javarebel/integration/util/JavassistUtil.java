/* Stand-in for the host's SDK: Javassist look-ups that answer null where a member is absent. */
package org.zeroturnaround.javarebel.integration.util;

import javassist.CannotCompileException;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

public class JavassistUtil {
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredMethod(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  /** Null also where a parameter type is unknown to the class's pool. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(parameterTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }

  public static void removeFinalModifer(CtClass ctClass, String field) throws NotFoundException {
    CtField f = ctClass.getDeclaredField(field);
    f.setModifiers(f.getModifiers() & ~Modifier.FINAL);
  }

  /** Replaces each call of the named method with the code. */
  public static class MethodCallReplaceEditor extends ExprEditor {
    private final String method;
    private final String code;

    public MethodCallReplaceEditor(String method, String code) {
      this.method = method;
      this.code = code;
    }

    @Override
    public void edit(MethodCall m) throws CannotCompileException {
      if (method.equals(m.getMethodName())) {
        m.replace(code);
      }
    }
  }
}
