// Stand-in for GlassFish's archivist: reads a module's EJB annotations into its descriptor.
package com.sun.enterprise.deployment.archivist;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.RootDeploymentDescriptor;
import com.sun.enterprise.deployment.annotation.impl.ModuleScanner;
import java.io.IOException;
import java.util.Map;
import org.glassfish.api.deployment.archive.ReadableArchive;
import org.glassfish.apf.ProcessingResult;

public class Archivist {
  protected ClassLoader classLoader;

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public void readAnnotations(ReadableArchive archive, RootDeploymentDescriptor descriptor, Map extensions) throws IOException {
    ModuleScanner scanner = new ModuleScanner();
    scanner.process(archive, descriptor, classLoader);
    processAnnotations(descriptor, scanner, archive);
  }

  protected ProcessingResult processAnnotations(RootDeploymentDescriptor descriptor, ModuleScanner scanner, ReadableArchive archive) throws IOException {
    for (Class c : scanner.getElements())
      ((EjbBundleDescriptor) descriptor).processAnnotations(c.getName(), classLoader);
    return new ProcessingResult();
  }
}
