/*
 * Patches the GlassFish EJB application class so its bundle descriptor can call back into it after
 * a reload. When loadContainers returns, it hands this to the bundle descriptor through
 * jrSetApplication. The descriptor's jrReinitialize later calls the jrReinitialize added here by
 * reflection; that method creates containers for new beans and regenerates the security policy.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbApplicationCBP extends JavassistClassBytecodeProcessor {

  /**
   * Empty stubs let the injected source compile against EJBSecurityManager.jrReinitialize and
   * EjbBundleDescriptor.jrSetApplication.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass esmClass = cp.get("org.glassfish.ejb.security.application.EJBSecurityManager");
    esmClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {}",
      esmClass));

    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make(
      "public void jrSetApplication(Object application) {}",
      ebdClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("org.glassfish.ejb.security.application");
    cp.importPackage("org.glassfish.ejb.startup");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("org.zeroturnaround.javarebel");

    prepareDependencies(cp, cl);

    // insertAfter code runs only when loadContainers returns normally, so a failed load never
    // registers the application.
    ctClass.getDeclaredMethod("loadContainers").insertAfter("{" +
      "ejbBundle.jrSetApplication(this);" +
      "}");

    // Beans are matched to containers by class name. For example, with containers for A and B and
    // a bundle that now lists A, B and C, only C gets a new security manager and container, which
    // is then started. The policy configuration is opened with remove set to false so existing
    // statements are kept, each container's security manager is reinitialized, and the policy file
    // is regenerated. Any failure is rethrown as a RuntimeException.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinitialize() {" +
        "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbApplication\");" +
        "log.log(\"Reinitializing application: \" + getEjbBundleDescriptor().getName());" +
        "ejbs = ejbBundle.getEjbs();" +
        "try {" +
          "Set classNames = new HashSet();" +
          "for (Iterator i = containers.iterator(); i.hasNext();) {" +
            "classNames.add(((Container) i.next()).getEjbDescriptor().getEjbClassName());" +
          "}" +
          "for (Iterator i = ejbs.iterator(); i.hasNext();) {" +
            "EjbDescriptor desc = (EjbDescriptor) i.next();" +
            "if (!classNames.contains(desc.getEjbClassName())) {" +
              "log.log(\"Adding container for class: \" + desc.getEjbClassName());" +
              "EJBSecurityManager ejbSM = ejbSMF.createManager(desc, true);" +
              "Container container = ejbContainerFactory.createContainer(desc, ejbAppClassLoader, ejbSM, dc);" +
              "containers.add(container);" +
              "container.startApplication(true);" +
            "}" +
          "}" +
          "String polName = SecurityUtil.getContextID(ejbBundle);" +
          "log.log(\"Regenerating security policy: \" + polName);" +
          "PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();" +
          "pcf.getPolicyConfiguration(polName, false);" +
          "for (Iterator i = containers.iterator(); i.hasNext();) {" +
            "((EJBSecurityManager) ((BaseContainer) i.next()).getSecurityManager()).jrReinitialize();" +
          "}" +
          "SecurityUtil.generatePolicyFile(polName);" +
        "} catch (Throwable t) {" +
          "throw new RuntimeException(\"EJB Container re-initialization error\", t);" +
        "}" +
      "}",
      ctClass));
  }
}
