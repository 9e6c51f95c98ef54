// Stand-in for GlassFish's singleton container.
package com.sun.ejb.containers;

import com.sun.enterprise.deployment.EjbDescriptor;

public class AbstractSingletonContainer extends BaseContainer {
  protected AbstractSingletonContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    super(desc, loader);
  }

  private SingletonContextImpl createSingletonEJB() throws Exception {
    // The new instance gets only its @EJB fields set, and no @PostConstruct or other lifecycle
    // callback runs, unlike GlassFish, which calls the bean's lifecycle callbacks after injection.
    return injected(new SingletonContextImpl(ejbClass.getDeclaredConstructor().newInstance(), this));
  }

  EJBContextImpl createContext() throws Exception {
    return createSingletonEJB();
  }
}
