// Stand-in for GlassFish's container factory type.
package com.sun.ejb;

import com.sun.enterprise.deployment.EjbDescriptor;
import org.glassfish.api.deployment.DeploymentContext;
import org.glassfish.ejb.security.application.EJBSecurityManager;

public interface ContainerFactory {
  Container createContainer(EjbDescriptor desc, ClassLoader loader, EJBSecurityManager sm, DeploymentContext dc) throws Exception;
}
