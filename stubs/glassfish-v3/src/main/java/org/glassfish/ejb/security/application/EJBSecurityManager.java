// Stand-in for GlassFish's EJB security manager: puts an EJB's method permissions into the
// module's JACC policy configuration and answers authorize from the policy in service.
package org.glassfish.ejb.security.application;

import com.sun.ejb.EjbInvocation;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.SecurityManager;
import com.sun.enterprise.security.SecurityUtil;
import com.sun.enterprise.security.provider.PolicyConfigurationFactoryImpl;
import java.util.*;
import javax.security.jacc.*;
import org.glassfish.ejb.security.factory.EJBSecurityManagerFactory;

public final class EJBSecurityManager implements SecurityManager {
  private static PolicyConfigurationFactory pcf;
  private final EjbDescriptor deploymentDescriptor;
  private String ejbName;
  private String contextId;
  private final Map cacheProtectionDomain = Collections.synchronizedMap(new HashMap());

  public EJBSecurityManager(EjbDescriptor desc, EJBSecurityManagerFactory factory) throws Exception {
    deploymentDescriptor = desc;
    ejbName = desc.getName();
    contextId = getContextID(desc);
    if (pcf == null)
      pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();
    loadPolicyConfiguration(desc);
  }

  public void loadPolicyConfiguration(EjbDescriptor desc) throws Exception {
    if (!pcf.inService(contextId))
      convertEJBMethodPermissions(desc, contextId);
  }

  public static String getContextID(EjbDescriptor desc) {
    return SecurityUtil.getContextID(desc.getEjbBundleDescriptor());
  }

  private static void convertEJBMethodPermissions(EjbDescriptor desc, String contextId) throws PolicyContextException {
    PolicyConfiguration pc = pcf.getPolicyConfiguration(contextId, false);
    for (Map.Entry<String, Set<String>> e : desc.getPermissionedMethodsByPermission().entrySet()) {
      for (String method : e.getValue()) {
        EJBMethodPermission p = new EJBMethodPermission(desc.getName(), method);
        if ("unchecked".equals(e.getKey()))
          pc.addToUncheckedPolicy(p);
        else if ("excluded".equals(e.getKey()))
          pc.addToExcludedPolicy(p);
        else
          pc.addToRole(e.getKey(), p);
      }
    }
  }

  public boolean authorize(EjbInvocation inv) {
    return (Boolean) cacheProtectionDomain.computeIfAbsent(inv.method,
        m -> PolicyConfigurationFactoryImpl.implies(contextId, new EJBMethodPermission(ejbName, "Local", inv.method)));
  }
}
