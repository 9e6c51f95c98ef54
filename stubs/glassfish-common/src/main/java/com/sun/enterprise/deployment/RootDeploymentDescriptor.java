// Stand-in for GlassFish's root deployment descriptor: a module's name and class loader.
package com.sun.enterprise.deployment;

public abstract class RootDeploymentDescriptor {
  private String name;
  private ClassLoader classLoader;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public ClassLoader getClassLoader() {
    return classLoader;
  }

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }
}
