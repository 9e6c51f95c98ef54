// Stand-in for GlassFish's EJB container type.
package com.sun.ejb;

import com.sun.enterprise.deployment.EjbDescriptor;

public interface Container {
  EjbDescriptor getEjbDescriptor();
  void startApplication(boolean deploy);
  void doAfterApplicationDeploy();
}
