// Stand-in for GlassFish v2's container factory type.
package com.sun.ejb;

import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.application.EJBSecurityManager;

public interface ContainerFactory {
  Container createContainer(EjbDescriptor desc, ClassLoader loader, EJBSecurityManager sm, Object dynamicConfigContext) throws Exception;
}
