// Stand-in for GlassFish v2's EJB security manager.
package com.sun.enterprise.security.application;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.EJBSecurityManagerBase;
import com.sun.enterprise.security.SecurityUtil;

public final class EJBSecurityManager extends EJBSecurityManagerBase {
  private EJBSecurityManager(EjbDescriptor desc) throws Exception {
    super(desc);
  }

  public static EJBSecurityManager createManager(EjbDescriptor desc, boolean register) throws Exception {
    return new EJBSecurityManager(desc);
  }

  public static String getContextID(EjbBundleDescriptor bundle) {
    return SecurityUtil.getContextID(bundle);
  }
}
