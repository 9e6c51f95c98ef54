// Stand-in for GlassFish's per-method invocation info.
package com.sun.ejb;

import java.lang.reflect.Method;

public class InvocationInfo {
  public String ejbName;
  public Method method;
  public Method targetMethod1;
}
