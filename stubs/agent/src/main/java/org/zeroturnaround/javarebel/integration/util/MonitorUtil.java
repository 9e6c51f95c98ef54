// Stand-in for the agent SDK: per-thread re-entry guards.
package org.zeroturnaround.javarebel.integration.util;

import java.util.*;

public class MonitorUtil {
  private static final ThreadLocal<Set<String>> ACTIVE = ThreadLocal.withInitial(HashSet::new);

  public static boolean isActive(String id) {
    return ACTIVE.get().contains(id);
  }

  public static void enter(String id) {
    ACTIVE.get().add(id);
  }

  public static void exit(String id) {
    ACTIVE.get().remove(id);
  }
}
