/*
 * Registers Javassist bytecode processors with the JRebel integration for GlassFish EJB container,
 * deployment, security and CORBA stub-generation classes, and reports the plugin's identity.
 * checkDependencies decides whether the plugin applies to a class loader. preinit then attaches
 * one processor to one or more class names. Where a class lives under different names in different
 * GlassFish layouts, one processor instance is registered under a String array of alternatives.
 * The processors cooperate through methods they add: AbstractLoaderCBP, for example, adds stub
 * methods to EJBSecurityManager and EjbBundleDescriptor, and the processors registered for those
 * classes here also act on them.
 */
package org.zeroturnaround.jrebel.glassfish;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractLoaderCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AbstractSingletonContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.AppsManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.ArchivistCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.BundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EJBSecurityManagerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbApplicationCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbBundleDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.EjbDescriptorCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.ModuleScannerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatefulSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.StatelessSessionContainerCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.container.UnfinalCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodeGeneratorUtilCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.CodegenStubBaseCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.EjbUtilsCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.IDLNameTranslatorImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.corba.StubFactoryCodegenImplCBP;
import org.zeroturnaround.jrebel.glassfish.ejb.ws.WebServiceTesterServletCBP;

public class GlassFishPlugin implements Plugin {

  /**
   * Each call pairs a fully qualified class name with the processor that rewrites that class's
   * bytecode. The calls only register processors, so their order here does not fix the order in
   * which classes are patched.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    integration.addIntegrationProcessor("com.sun.ejb.containers.BaseContainer", new BaseContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.util.MethodMap", new UnfinalCBP());
    // Its processor records the containers built by loadEjbs and adds jrReinitialize, which
    // creates containers for EJB descriptors that have none yet.
    integration.addIntegrationProcessor("com.sun.enterprise.server.AbstractLoader", new AbstractLoaderCBP());
    integration.addIntegrationProcessor("org.glassfish.ejb.startup.EjbApplication", new EjbApplicationCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.archivist.Archivist", new ArchivistCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.annotation.impl.ModuleScanner", new ModuleScannerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.BundleDescriptor", new BundleDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.EjbBundleDescriptor", new EjbBundleDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.deployment.EjbDescriptor", new EjbDescriptorCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.StatelessSessionContainer", new StatelessSessionContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.StatefulSessionContainer", new StatefulSessionContainerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.containers.AbstractSingletonContainer", new AbstractSingletonContainerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.webservice.monitoring.WebServiceTesterServlet",
        new WebServiceTesterServletCBP());
    // One processor instance is registered under both package names of EJBSecurityManager, so
    // whichever of the two the server contains is patched the same way.
    integration.addIntegrationProcessor(new String[] { "com.sun.enterprise.security.application.EJBSecurityManager",
        "org.glassfish.ejb.security.application.EJBSecurityManager" }, new EJBSecurityManagerCBP());
    integration.addIntegrationProcessor("com.sun.enterprise.instance.AppsManager", new AppsManagerCBP());
    integration.addIntegrationProcessor("com.sun.ejb.EJBUtils", new EjbUtilsCBP());
    // Both CodeGeneratorUtil locations share one processor, as with the other array registrations
    // below.
    integration.addIntegrationProcessor(new String[] { "com.sun.corba.ee.impl.codegen.CodeGeneratorUtil",
        "com.sun.corba.ee.impl.orbutil.codegen.CodeGeneratorUtil" }, new CodeGeneratorUtilCBP());
    integration.addIntegrationProcessor("com.sun.corba.ee.impl.presentation.rmi.IDLNameTranslatorImpl",
        new IDLNameTranslatorImplCBP());
    // Covers both the BCEL and the codegen variants of the stub base class.
    integration.addIntegrationProcessor(new String[] { "com.sun.corba.ee.impl.presentation.rmi.bcel.BCELStubBase",
        "com.sun.corba.ee.impl.presentation.rmi.codegen.CodegenStubBase" }, new CodegenStubBaseCBP());
    integration.addIntegrationProcessor(new String[] {"com.sun.corba.ee.impl.presentation.rmi.bcel.StubFactoryBCELImpl",
                                                      "com.sun.corba.ee.impl.presentation.rmi.codegen.StubFactoryCodegenImpl"}, 
                                        new StubFactoryCodegenImplCBP());
  }

  /**
   * Returns true only when cl can see PELaunch or ASMain and is the very same instance as the
   * system class loader. For example, a web application loader that can see ASMain through its
   * parent still yields false because it fails the identity check.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return (cl.getResource("com/sun/enterprise/server/PELaunch.class") != null || cl
        .getResource("com/sun/enterprise/glassfish/bootstrap/ASMain.class") != null)
        && cl == MiscUtil.getSystemClassLoader();
  }

  /**
   * The constant id under which the integration knows this plugin.
   */
  public String getId() {
    return "glassfish_plugin";
  }

  public String getName() {
    return "GlassFish EJB Plugin";
  }

  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  /**
   * No author or website is given; both getters return null.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }
}
