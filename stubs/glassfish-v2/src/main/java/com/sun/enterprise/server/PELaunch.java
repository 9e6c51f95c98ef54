// Stand-in for GlassFish v2's launcher: deploys the EJB module in a class directory (its
// descriptors stored in "<module dir>-generated"), loads it through AppsManager and AbstractLoader,
// then calls its beans from standard input; "tester <interface>" prints that endpoint's test page.
package com.sun.enterprise.server;

import com.sun.enterprise.deployment.Application;
import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.archivist.Archivist;
import com.sun.enterprise.deployment.deploy.shared.FileArchive;
import com.sun.enterprise.instance.AppsManager;
import com.sun.enterprise.security.provider.PolicyConfigurationFactoryImpl;
import com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet;
import java.io.File;
import java.net.*;
import java.util.Map;

public class PELaunch {
  static final WebServiceTesterServlet tester = new WebServiceTesterServlet();

  public static void main(String[] args) throws Exception {
    System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider", PolicyConfigurationFactoryImpl.class.getName());
    File dir = new File(args[0]).getAbsoluteFile();
    String generated = dir.getPath() + "-generated";
    ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, PELaunch.class.getClassLoader());
    EjbBundleDescriptor bundle = new EjbBundleDescriptor();
    bundle.setName(dir.getName());
    new Application(generated).addBundleDescriptor(bundle, dir.getName());
    Archivist archivist = new Archivist();
    archivist.setClassLoader(loader);
    FileArchive archive = new FileArchive();
    archive.open(dir.getPath());
    archivist.open(archive, bundle);
    archive.open(generated);
    archivist.writeDeploymentDescriptors(archive.getEmbeddedArchive(dir.getName()));
    Application application = new AppsManager().getAppDescriptor(dir, generated, loader);
    new AbstractLoader(application, loader).loadEjbs();
    System.out.println("Deployed " + application.getEjbDescriptors().size() + " EJBs from " + dir);
    CallLoop.run(System.in, Map.of("tester", words -> tester.getTestPage(loader.loadClass(words[0]))));
  }
}
