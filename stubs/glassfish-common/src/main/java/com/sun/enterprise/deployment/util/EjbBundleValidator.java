// Stand-in for GlassFish's EJB module validator: every EJB names a bean class.
package com.sun.enterprise.deployment.util;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.EjbDescriptor;

public class EjbBundleValidator {
  public void accept(EjbBundleDescriptor bundle) {
    for (EjbDescriptor ejb : bundle.getEjbs())
      if (ejb.getEjbClassName() == null)
        throw new IllegalArgumentException("EJB " + ejb.getName() + " has no bean class");
  }
}
