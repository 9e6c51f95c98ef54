package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds jrReinitialize(). Its callers have reopened the module's policy configuration without
 * removing its contents; it empties it and translates the method permissions of every EJB of the
 * module into it again, as loadPolicyConfiguration does at deploy time, so that permissions that
 * annotations no longer give are gone. Then it forgets the permission decisions it cached.
 */
public class EJBSecurityManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.enterprise.deployment");

    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinitialize() {" +
        "try {" +
          "PolicyConfiguration pc = pcf.getPolicyConfiguration(contextId, false);" +
          "pc.removeUncheckedPolicy();" +
          "pc.removeExcludedPolicy();" +
          "pc.removeRole(\"*\");" +
          "for (Iterator i = deploymentDescriptor.getEjbBundleDescriptor().getEjbs().iterator(); i.hasNext();) {" +
            "convertEJBMethodPermissions((EjbDescriptor) i.next(), contextId);" +
          "}" +
          "cacheProtectionDomain.clear();" +
        "} catch (PolicyContextException e) {" +
          "throw new RuntimeException(e);" +
        "}" +
      "}",
      ctClass));
  }
}
