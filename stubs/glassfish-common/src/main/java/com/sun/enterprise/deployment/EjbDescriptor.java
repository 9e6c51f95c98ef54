// Stand-in for GlassFish's EJB descriptor: the bean's kind, classes and method permissions.
package com.sun.enterprise.deployment;

import java.util.*;

public class EjbDescriptor {
  private static long nextId;
  private final long uniqueId = ++nextId;
  private String name;
  private String type;
  private String ejbClassName;
  private final Set<String> localBusinessClassNames = new LinkedHashSet<>();
  private final Set<String> remoteBusinessClassNames = new LinkedHashSet<>();
  /**
   * Permissions are plain strings and methods are plain names in this stub. GlassFish maps
   * MethodPermission objects to sets of MethodDescriptor.
   */
  private final Map<String, Set<String>> permissionedMethods = new HashMap<>();
  private EjbBundleDescriptor bundle;

  public EjbDescriptor(String name, String type) {
    this.name = name;
    this.type = type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getEjbClassName() {
    return ejbClassName;
  }

  public void setEjbClassName(String ejbClassName) {
    this.ejbClassName = ejbClassName;
  }

  public Set<String> getLocalBusinessClassNames() {
    return localBusinessClassNames;
  }

  public Set<String> getRemoteBusinessClassNames() {
    return remoteBusinessClassNames;
  }

  public Map<String, Set<String>> getPermissionedMethodsByPermission() {
    return permissionedMethods;
  }

  public void addPermissionedMethod(String permission, String methodName) {
    permissionedMethods.computeIfAbsent(permission, p -> new TreeSet<>()).add(methodName);
  }

  public EjbBundleDescriptor getEjbBundleDescriptor() {
    return bundle;
  }

  void setEjbBundleDescriptor(EjbBundleDescriptor bundle) {
    this.bundle = bundle;
  }

  public long getUniqueId() {
    return uniqueId;
  }
}
