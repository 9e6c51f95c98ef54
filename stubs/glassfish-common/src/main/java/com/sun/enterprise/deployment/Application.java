// Stand-in for GlassFish's application descriptor: its modules and where its generated descriptors go.
package com.sun.enterprise.deployment;

import java.util.*;

public class Application {
  private final String generatedXMLDirectory;
  private final Set<EjbBundleDescriptor> ejbBundles = new LinkedHashSet<>();

  public Application(String generatedXMLDirectory) {
    this.generatedXMLDirectory = generatedXMLDirectory;
  }

  public void addBundleDescriptor(EjbBundleDescriptor bundle, String archiveUri) {
    bundle.setApplication(this, new ModuleDescriptor(archiveUri));
    ejbBundles.add(bundle);
  }

  public Set<EjbBundleDescriptor> getEjbBundleDescriptors() {
    return ejbBundles;
  }

  public Vector<EjbDescriptor> getEjbDescriptors() {
    Vector<EjbDescriptor> ejbs = new Vector<>();
    for (EjbBundleDescriptor bundle : ejbBundles)
      ejbs.addAll(bundle.getEjbs());
    return ejbs;
  }

  public String getGeneratedXMLDirectory() {
    return generatedXMLDirectory;
  }
}
