// Stand-in for the agent SDK: weak collections.
package org.zeroturnaround.javarebel.integration.util;

import java.util.*;

public class WeakUtil {
  public static Set createWeakHashSet(Collection items) {
    Set set = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap()));
    set.addAll(items);
    return set;
  }
}
