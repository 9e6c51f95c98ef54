// Stand-in for GlassFish's EJB security manager factory.
package org.glassfish.ejb.security.factory;

import com.sun.enterprise.deployment.EjbDescriptor;
import org.glassfish.ejb.security.application.EJBSecurityManager;

public final class EJBSecurityManagerFactory {
  /**
   * The register flag is ignored in this stub and the new manager is not recorded anywhere, unlike
   * GlassFish, whose factory keeps it for later lookup when the flag is true.
   */
  public EJBSecurityManager createManager(EjbDescriptor desc, boolean register) throws Exception {
    return new EJBSecurityManager(desc, this);
  }
}
