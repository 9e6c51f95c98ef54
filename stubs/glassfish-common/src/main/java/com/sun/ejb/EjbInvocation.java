// Stand-in for GlassFish's EJB invocation: one call of a bean method.
package com.sun.ejb;

import java.lang.reflect.Method;

public class EjbInvocation {
  public Method method;
  public Object[] methodParams;
  public Object ejb;
}
