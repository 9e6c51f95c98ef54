// Stand-in for the agent SDK's small helpers.
package org.zeroturnaround.javarebel.integration.util;

public class MiscUtil {
  public static ClassLoader getSystemClassLoader() {
    return ClassLoader.getSystemClassLoader();
  }

  public static String identityToString(Object o) {
    return o == null ? "null" : o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }
}
