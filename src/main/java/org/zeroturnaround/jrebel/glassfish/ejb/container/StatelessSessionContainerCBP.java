package org.zeroturnaround.jrebel.glassfish.ejb.container;

/**
 * Remembers each context that StatelessSessionContainer.createStatelessEJB() creates and re-injects their beans in
 * jrReinject(), as AbstractSingletonContainerCBP does for singletons.
 */
public class StatelessSessionContainerCBP extends AbstractSingletonContainerCBP {

  public StatelessSessionContainerCBP() {
    super("createStatelessEJB");
  }
}
