// Stand-in for GlassFish v2's switch: hands out the container factory.
package com.sun.enterprise;

import com.sun.ejb.ContainerFactory;
import com.sun.ejb.containers.BaseContainer;

public class Switch {
  private static final Switch SWITCH = new Switch();

  public static Switch getSwitch() {
    return SWITCH;
  }

  public ContainerFactory getContainerFactory() {
    return (desc, loader, sm, context) -> BaseContainer.newContainer(desc, loader, sm);
  }
}
