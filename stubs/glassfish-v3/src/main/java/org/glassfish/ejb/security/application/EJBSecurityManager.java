// Stand-in for GlassFish v3's EJB security manager.
package org.glassfish.ejb.security.application;

import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.EJBSecurityManagerBase;
import com.sun.enterprise.security.SecurityUtil;
import org.glassfish.ejb.security.factory.EJBSecurityManagerFactory;

public final class EJBSecurityManager extends EJBSecurityManagerBase {
  public EJBSecurityManager(EjbDescriptor desc, EJBSecurityManagerFactory factory) throws Exception {
    super(desc);
  }

  public static String getContextID(EjbDescriptor desc) {
    return SecurityUtil.getContextID(desc.getEjbBundleDescriptor());
  }
}
