// Stand-in for GlassFish's security helpers: a module's policy context id, and putting its policy in service.
package com.sun.enterprise.security;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import javax.security.jacc.PolicyConfigurationFactory;

public class SecurityUtil {
  public static void generatePolicyFile(String contextId) throws Exception {
    PolicyConfigurationFactory.getPolicyConfigurationFactory().getPolicyConfiguration(contextId, false).commit();
  }

  public static String getContextID(EjbBundleDescriptor bundle) {
    return bundle.getName();
  }
}
