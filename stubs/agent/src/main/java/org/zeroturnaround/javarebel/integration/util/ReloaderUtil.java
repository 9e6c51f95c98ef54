// Stand-in for the agent SDK: the reloadable (class directory) part of class hierarchies.
package org.zeroturnaround.javarebel.integration.util;

import java.util.*;
import org.zeroturnaround.javarebel.Reloader;

public class ReloaderUtil {
  public static Collection getReloadableClassHierarchies(Collection classes) {
    Collection all = ClassReflectionUtil.getClassHierarchies(classes);
    all.removeIf(c -> Reloader.classFile((Class) c) == null);
    return all;
  }
}
