// Stand-in for GlassFish's stateless session container.
package com.sun.ejb.containers;

import com.sun.enterprise.deployment.EjbDescriptor;

public class StatelessSessionContainer extends BaseContainer {
  StatelessSessionContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    super(desc, loader);
  }

  private SessionContextImpl createStatelessEJB() throws Exception {
    // The new instance gets only its @EJB fields set, and no @PostConstruct or other lifecycle
    // callback runs, unlike GlassFish, which calls the bean's lifecycle callbacks after injection.
    return injected(new SessionContextImpl(ejbClass.getDeclaredConstructor().newInstance(), this));
  }

  EJBContextImpl createContext() throws Exception {
    return createStatelessEJB();
  }
}
