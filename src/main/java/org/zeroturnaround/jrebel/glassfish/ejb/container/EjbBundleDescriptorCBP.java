/*
 * Gives the EJB bundle descriptor class the state and steps needed to reinitialize after a reload.
 * jrSetArchivist and jrSetApplication store an archivist with its data and the owning application.
 * jrReinitialize then reinitializes each EjbDescriptor, rereads annotations through the archivist,
 * calls the application's jrReinitialize by reflection and revalidates the bundle. Reentrant calls
 * for the same instance are skipped.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbBundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  /**
   * Empty stubs on Archivist and EjbDescriptor let the jrReinitialize source below compile.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass archClass = cp.get("com.sun.enterprise.deployment.archivist.Archivist");
    archClass.addMethod(CtNewMethod.make(
      "public void rereadAnnotations(Map archivistData) {}",
      archClass));

    CtClass edClass = cp.get("com.sun.enterprise.deployment.EjbDescriptor");
    edClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {}",
      edClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("com.sun.enterprise.deployment.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    prepareDependencies(cp, cl);

    // The added fields are transient, so they are left out when the descriptor is serialized and
    // read back as null; the null checks in jrReinitialize then skip those steps.
    ctClass.addField(CtField.make("" +
      "private transient Archivist __archivist;",
      ctClass));

    ctClass.addField(CtField.make("" +
      "private transient Map __archivistData;",
      ctClass));

    // Typed as Object, so the call in jrReinitialize is made by reflection on whatever class the
    // stored object has.
    ctClass.addField(CtField.make("" +
      "private transient Object __application;",
      ctClass));

    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrSetArchivist(Archivist archivist, Map archivistData) {" +
        "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbBundleDescriptor\");" +
        "log.log(\"Setting Archivist for bundle: \" + getName());" +
        "__archivist = archivist;" +
        "__archivistData = archivistData;" +
      "}",
      ctClass));

    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrSetApplication(Object application) {" +
        "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbBundleDescriptor\");" +
        "log.log(\"Setting Loader for bundle: \" + getName());" +
        "__application = application;" +
      "}",
      ctClass));

    // The monitor id is unique per instance through identityHashCode, so a call made while one for
    // the same descriptor is in progress is skipped, and the finally block exits the id even if a
    // step throws. EJB descriptors are reinitialized before annotations are reread, the
    // application runs next, and validation comes last.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinitialize() {" +
        "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-EjbBundleDescriptor\");" +
        "String monitorId = \"gfejb-\" + System.identityHashCode(this);" +
        "if (MonitorUtil.isActive(monitorId)) {" +
          "log.log(\"Skipping recursive bundle reinit: \" + getName());" +
        "} else {" +
          "MonitorUtil.enter(monitorId);" +
          "try {" +
            "log.log(\"Reinitializing bundle: \" + getName());" +
            "for (Iterator i = getEjbs().iterator(); i.hasNext();) {" +
              "((EjbDescriptor) i.next()).jrReinitialize();" +
            "}" +
            "if (__archivist != null) {" +
              "__archivist.rereadAnnotations(__archivistData);" +
            "}" +
            "if (__application != null) {" +
              "Method m = __application.getClass().getMethod(\"jrReinitialize\", new Class[0]);" +
              "m.setAccessible(true);" +
              "m.invoke(__application, new Object[0]);" +
            "}" +
            "visit(new com.sun.enterprise.deployment.util.EjbBundleValidator());" +
          "} finally {" +
            "MonitorUtil.exit(monitorId);" +
          "}" +
        "}" +
      "}",
      ctClass));
  }
}
