// Stand-in for GlassFish v2's registry of deployed EJBs and their containers.
package com.sun.enterprise.server;

import com.sun.ejb.Container;
import com.sun.enterprise.deployment.EjbDescriptor;
import java.util.*;

public class ApplicationRegistry {
  private final Map<Long, Container> containers = new HashMap<>();

  public boolean isUnique(long uniqueId) {
    return !containers.containsKey(uniqueId);
  }

  public void addDescriptor2Container(EjbDescriptor desc, Container container) {
    containers.put(desc.getUniqueId(), container);
  }
}
