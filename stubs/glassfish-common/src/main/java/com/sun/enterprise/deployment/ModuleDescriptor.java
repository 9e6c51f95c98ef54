// Stand-in for GlassFish's module descriptor: the module's place in its application.
package com.sun.enterprise.deployment;

public class ModuleDescriptor {
  private final String archiveUri;

  public ModuleDescriptor(String archiveUri) {
    this.archiveUri = archiveUri;
  }

  public String getArchiveUri() {
    return archiveUri;
  }
}
