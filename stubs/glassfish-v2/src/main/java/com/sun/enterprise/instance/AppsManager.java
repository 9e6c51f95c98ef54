// Stand-in for GlassFish v2's manager of deployed applications: loads a deployed module's
// descriptors from what deployment stored, without processing annotations.
package com.sun.enterprise.instance;

import com.sun.enterprise.deployment.Application;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.archivist.Archivist;
import com.sun.enterprise.deployment.deploy.shared.FileArchive;
import java.io.File;

public class AppsManager {
  public Application getAppDescriptor(File moduleDir, String generatedXMLDirectory, ClassLoader loader) throws Exception {
    Application application = new Application(generatedXMLDirectory);
    EjbBundleDescriptor bundle = new EjbBundleDescriptor();
    bundle.setName(moduleDir.getName());
    bundle.setClassLoader(loader);
    application.addBundleDescriptor(bundle, moduleDir.getName());
    Archivist archivist = new Archivist();
    archivist.setClassLoader(loader);
    archivist.setAnnotationProcessingRequested(false);
    FileArchive archive = new FileArchive();
    archive.open(moduleDir.getPath());
    archivist.open(archive, bundle);
    return application;
  }
}
