// Stand-in for GlassFish v3's launcher: deploys the EJB module in a class directory, then calls its
// beans from standard input.
package com.sun.enterprise.glassfish.bootstrap;

import com.sun.enterprise.deployment.EjbBundleDescriptor;
import com.sun.enterprise.deployment.archivist.Archivist;
import com.sun.enterprise.security.provider.PolicyConfigurationFactoryImpl;
import com.sun.enterprise.server.CallLoop;
import java.io.File;
import java.net.*;
import java.util.HashMap;
import java.util.Map;
import org.glassfish.ejb.security.factory.EJBSecurityManagerFactory;
import org.glassfish.ejb.startup.EjbApplication;

public class ASMain {
  public static void main(String[] args) throws Exception {
    System.setProperty("javax.security.jacc.PolicyConfigurationFactory.provider", PolicyConfigurationFactoryImpl.class.getName());
    File dir = new File(args[0]).getAbsoluteFile();
    ClassLoader loader = new URLClassLoader(new URL[] { dir.toURI().toURL() }, ASMain.class.getClassLoader());
    EjbBundleDescriptor bundle = new EjbBundleDescriptor();
    bundle.setName(dir.getName());
    bundle.setClassLoader(loader);
    Archivist archivist = new Archivist();
    archivist.setClassLoader(loader);
    archivist.readAnnotations(dir::toURI, bundle, new HashMap());
    new EjbApplication(bundle, null, loader, new EJBSecurityManagerFactory()).loadContainers();
    System.out.println("Deployed " + bundle.getEjbs().size() + " EJBs from " + dir);
    CallLoop.run(System.in, Map.of());
  }
}
