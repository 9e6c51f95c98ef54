// Stand-in for GlassFish's JACC provider: policy configurations kept in memory; a commit puts one
// in service, and a caller with no roles is granted what the committed unchecked policy holds and
// the excluded policy does not.
package com.sun.enterprise.security.provider;

import java.security.*;
import java.util.*;
import javax.security.jacc.*;

public class PolicyConfigurationFactoryImpl extends PolicyConfigurationFactory {
  private static final Map<String, PolicyConfigurationImpl> open = new HashMap<>();
  private static final Map<String, PolicyConfigurationImpl> committed = new HashMap<>();

  public PolicyConfiguration getPolicyConfiguration(String contextId, boolean remove) {
    synchronized (PolicyConfigurationFactoryImpl.class) {
      // With remove false, a committed configuration stays in service and keeps its earlier
      // statements. Under JACC, this call puts the configuration in the open state, so inService
      // reports false until the next commit.
      PolicyConfigurationImpl pc = open.computeIfAbsent(contextId, PolicyConfigurationImpl::new);
      if (remove) {
        pc.delete();
        committed.remove(contextId);
      }
      return pc;
    }
  }

  public boolean inService(String contextId) {
    return isCommitted(contextId);
  }

  static synchronized boolean isCommitted(String contextId) {
    return committed.containsKey(contextId);
  }

  public static synchronized boolean implies(String contextId, Permission p) {
    PolicyConfigurationImpl pc = committed.get(contextId);
    return pc != null && pc.unchecked.implies(p) && !pc.excluded.implies(p);
  }

  static class PolicyConfigurationImpl implements PolicyConfiguration {
    private final String contextId;
    Permissions unchecked = new Permissions();
    Permissions excluded = new Permissions();
    Map<String, Permissions> roles = new HashMap<>();

    PolicyConfigurationImpl(String contextId) {
      this.contextId = contextId;
    }

    public String getContextID() {
      return contextId;
    }

    public void addToRole(String role, PermissionCollection ps) {
      Collections.list(ps.elements()).forEach(p -> addToRole(role, p));
    }

    public void addToRole(String role, Permission p) {
      roles.computeIfAbsent(role, r -> new Permissions()).add(p);
    }

    public void addToUncheckedPolicy(PermissionCollection ps) {
      Collections.list(ps.elements()).forEach(unchecked::add);
    }

    public void addToUncheckedPolicy(Permission p) {
      unchecked.add(p);
    }

    public void addToExcludedPolicy(PermissionCollection ps) {
      Collections.list(ps.elements()).forEach(excluded::add);
    }

    public void addToExcludedPolicy(Permission p) {
      excluded.add(p);
    }

    public void removeRole(String role) {
      if ("*".equals(role))
        roles.clear();
      roles.remove(role);
    }

    public void removeUncheckedPolicy() {
      unchecked = new Permissions();
    }

    public void removeExcludedPolicy() {
      excluded = new Permissions();
    }

    /**
     * Does nothing in this stub. Under JACC, linked configurations share one principal-to-role
     * mapping.
     */
    public void linkConfiguration(PolicyConfiguration other) {
    }

    public void delete() {
      removeRole("*");
      removeUncheckedPolicy();
      removeExcludedPolicy();
    }

    public void commit() {
      PolicyConfigurationImpl copy = new PolicyConfigurationImpl(contextId);
      copy.addToUncheckedPolicy(unchecked);
      copy.addToExcludedPolicy(excluded);
      roles.forEach(copy::addToRole);
      synchronized (PolicyConfigurationFactoryImpl.class) {
        committed.put(contextId, copy);
      }
    }

    public boolean inService() {
      return isCommitted(contextId);
    }
  }
}
