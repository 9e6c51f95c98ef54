package org.zeroturnaround.jrebel.glassfish.ejb.container;

/**
 * Remembers each context that StatefulSessionContainer.createBeanInstance() creates and re-injects their beans in
 * jrReinject(), as AbstractSingletonContainerCBP does for singletons.
 */
public class StatefulSessionContainerCBP extends AbstractSingletonContainerCBP {

  public StatefulSessionContainerCBP() {
    super("createBeanInstance");
  }
}
