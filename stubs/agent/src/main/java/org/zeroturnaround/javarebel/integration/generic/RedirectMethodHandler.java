// Stand-in for the agent SDK: a proxy handler that forwards each call to its current target.
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.reflect.Method;
import javassist.util.proxy.MethodHandler;

public class RedirectMethodHandler implements MethodHandler {
  private volatile Object target;

  public RedirectMethodHandler(Object target) {
    this.target = target;
  }

  public void setTarget(Object target) {
    this.target = target;
  }

  public Object invoke(Object self, Method method, Method proceed, Object[] args) throws Throwable {
    method.setAccessible(true);
    try {
      return method.invoke(target, args);
    } catch (java.lang.reflect.InvocationTargetException e) {
      throw e.getCause();
    }
  }
}
