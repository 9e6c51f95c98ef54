// Stand-in for GlassFish's container factory: a container by the EJB's kind.
package com.sun.ejb.containers;

import com.sun.ejb.Container;
import com.sun.ejb.ContainerFactory;
import com.sun.enterprise.deployment.EjbDescriptor;
import org.glassfish.api.deployment.DeploymentContext;
import org.glassfish.ejb.security.application.EJBSecurityManager;

public final class ContainerFactoryImpl implements ContainerFactory {
  public Container createContainer(EjbDescriptor desc, ClassLoader loader, EJBSecurityManager sm, DeploymentContext dc) throws Exception {
    return BaseContainer.newContainer(desc, loader, sm);
  }
}
