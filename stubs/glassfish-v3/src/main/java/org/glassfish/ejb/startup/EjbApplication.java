// Stand-in for GlassFish's EJB application: creates a module's containers and puts its policy in service.
package org.glassfish.ejb.startup;

import com.sun.ejb.Container;
import com.sun.ejb.ContainerFactory;
import com.sun.ejb.containers.ContainerFactoryImpl;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.SecurityUtil;
import java.util.*;
import org.glassfish.api.deployment.DeploymentContext;
import org.glassfish.ejb.security.factory.EJBSecurityManagerFactory;

public class EjbApplication {
  private EjbBundleDescriptor ejbBundle;
  private Collection<EjbDescriptor> ejbs;
  private Collection<Container> containers = new ArrayList<>();
  private ClassLoader ejbAppClassLoader;
  private DeploymentContext dc;
  private EJBSecurityManagerFactory ejbSMF;
  private ContainerFactory ejbContainerFactory = new ContainerFactoryImpl();

  public EjbApplication(EjbBundleDescriptor bundle, DeploymentContext dc, ClassLoader loader, EJBSecurityManagerFactory ejbSMF) {
    this.ejbBundle = bundle;
    this.ejbs = bundle.getEjbs();
    this.dc = dc;
    this.ejbAppClassLoader = loader;
    this.ejbSMF = ejbSMF;
  }

  public EjbBundleDescriptor getEjbBundleDescriptor() {
    return ejbBundle;
  }

  public boolean loadContainers() throws Exception {
    for (EjbDescriptor desc : ejbs)
      containers.add(ejbContainerFactory.createContainer(desc, ejbAppClassLoader, ejbSMF.createManager(desc, true), dc));
    for (Container container : containers)
      container.startApplication(true);
    SecurityUtil.generatePolicyFile(SecurityUtil.getContextID(ejbBundle));
    return true;
  }
}
