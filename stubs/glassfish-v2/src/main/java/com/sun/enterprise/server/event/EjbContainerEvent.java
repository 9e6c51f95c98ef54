// Stand-in for GlassFish v2's EJB container event kinds.
package com.sun.enterprise.server.event;

public class EjbContainerEvent {
  public static final int BEFORE_EJB_CONTAINER_LOAD = 1;
  public static final int AFTER_EJB_CONTAINER_LOAD = 2;
}
