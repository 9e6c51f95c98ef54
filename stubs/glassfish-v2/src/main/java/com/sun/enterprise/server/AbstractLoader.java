// Stand-in for GlassFish v2's module loader: creates the containers of an application's EJBs.
package com.sun.enterprise.server;

import com.sun.ejb.Container;
import com.sun.ejb.ContainerFactory;
import com.sun.enterprise.Switch;
import com.sun.enterprise.deployment.*;
import com.sun.enterprise.security.SecurityUtil;
import com.sun.enterprise.security.application.EJBSecurityManager;
import com.sun.enterprise.server.event.EjbContainerEvent;

public class AbstractLoader {
  protected Application application;
  protected ApplicationRegistry registry = new ApplicationRegistry();
  protected ClassLoader ejbClassLoader;
  protected Object dynamicConfigContext;

  public AbstractLoader(Application application, ClassLoader ejbClassLoader) {
    this.application = application;
    this.ejbClassLoader = ejbClassLoader;
  }

  public boolean loadEjbs() throws Exception {
    ContainerFactory cf = Switch.getSwitch().getContainerFactory();
    for (EjbDescriptor desc : application.getEjbDescriptors()) {
      EJBSecurityManager sm = EJBSecurityManager.createManager(desc, true);
      notifyEjbEvent(EjbContainerEvent.BEFORE_EJB_CONTAINER_LOAD, desc);
      Container c = cf.createContainer(desc, ejbClassLoader, sm, dynamicConfigContext);
      notifyEjbEvent(EjbContainerEvent.AFTER_EJB_CONTAINER_LOAD, desc);
      registry.addDescriptor2Container(desc, c);
      c.doAfterApplicationDeploy();
    }
    for (EjbBundleDescriptor bundle : application.getEjbBundleDescriptors())
      SecurityUtil.generatePolicyFile(EJBSecurityManager.getContextID(bundle));
    return true;
  }

  /**
   * Empty in this stub, so the before-load and after-load events reach no one, unlike GlassFish
   * v2, which passes them on to its registered listeners.
   */
  protected void notifyEjbEvent(int eventType, EjbDescriptor desc) {
  }
}
