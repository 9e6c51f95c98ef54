// Stand-in for the agent SDK: the classes, superclasses and interfaces of some classes.
package org.zeroturnaround.javarebel.integration.util;

import java.util.*;

public class ClassReflectionUtil {
  public static Collection getClassHierarchies(Collection classes) {
    Set all = new LinkedHashSet();
    Deque todo = new ArrayDeque();
    for (Object c : classes)
      if (c != null)
        todo.add(c);
    while (!todo.isEmpty()) {
      Class c = (Class) todo.poll();
      if (all.add(c)) {
        if (c.getSuperclass() != null)
          todo.add(c.getSuperclass());
        todo.addAll(Arrays.asList(c.getInterfaces()));
      }
    }
    return all;
  }
}
