// Stand-in for what GlassFish's v2 and v3 EJB security managers share: puts an EJB's method
// permissions into the module's JACC policy configuration and answers authorize from the policy in service.
package com.sun.enterprise.security;

import com.sun.ejb.EjbInvocation;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.provider.PolicyConfigurationFactoryImpl;
import java.util.*;
import javax.security.jacc.*;

public abstract class EJBSecurityManagerBase implements SecurityManager {
  protected static PolicyConfigurationFactory pcf;
  protected final EjbDescriptor deploymentDescriptor;
  protected String ejbName;
  protected String contextId;
  protected final Map cacheProtectionDomain = Collections.synchronizedMap(new HashMap());

  protected EJBSecurityManagerBase(EjbDescriptor desc) throws Exception {
    deploymentDescriptor = desc;
    ejbName = desc.getName();
    contextId = SecurityUtil.getContextID(desc.getEjbBundleDescriptor());
    if (pcf == null)
      pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();
    loadPolicyConfiguration(desc);
  }

  public void loadPolicyConfiguration(EjbDescriptor desc) throws Exception {
    if (!pcf.inService(contextId))
      convertEJBMethodPermissions(desc, contextId);
  }

  protected static void convertEJBMethodPermissions(EjbDescriptor desc, String contextId) throws PolicyContextException {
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
    // Answers are cached per method without regard to the caller, and the method interface is
    // always "Local". Under JACC, the decision depends on the caller's principals and on the
    // interface the call came through.
    return (Boolean) cacheProtectionDomain.computeIfAbsent(inv.method,
        m -> PolicyConfigurationFactoryImpl.implies(contextId, new EJBMethodPermission(ejbName, "Local", inv.method)));
  }
}
