package org.zeroturnaround.jrebel.glassfish.ejb.container;

import java.util.Map;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <h4>Re-reading EJB annotations from the archive</h4>
 * 
 * Patches Archivist so that readAnnotations(...) stores its arguments in a ThreadLocal context
 * and delegates to a copy of the original method (__readAnnotations), and processAnnotations(...)
 * hands that context to an EjbBundleDescriptor via jrSetArchivist(this, map) and, while rereading,
 * uses the descriptor's class loader.
 * 
 * Adds rereadAnnotations(Map archivistData), which calls __readAnnotations again with the stored
 * arguments and then validates the root deployment descriptor with an EjbBundleValidator.
 */
public class ArchivistCBP extends JavassistClassBytecodeProcessor {

  /**
   * Keys of the archivistData map; the storing wrapper and rereadAnnotations must use the same
   * strings.
   */
  private static final String ARCHIVE = "ARCHIVE";

  private static final String ROOT_DEPLOYMENT = "ROOT_DEPLOYMENT";

  private static final String EXTENSIONS = "EXTENSIONS";

  /**
   * Adds an empty jrSetArchivist to the pool's EjbBundleDescriptor so the new processAnnotations
   * body can compile its call.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    // Add an empty jrSetArchivist() method to EjbBundleDescriptor
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make("public void jrSetArchivist(Archivist __archivist, Map __archivistData) {}", ebdClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // setup basic ClassPool configuration
    cp.importPackage("java.util");
    cp.importPackage("com.sun.enterprise.deployment.archivist");
    cp.importPackage("org.zeroturnaround.javarebel");

    prepareDependencies(cp, cl);

    // The private list of contexts
    ctClass.addField(CtField.make("private static final ThreadLocal __context = new ThreadLocal();", ctClass));
    // Both are static and per thread: __context holds the arguments of the readAnnotations call in
    // progress, and __reread is non-null only inside rereadAnnotations.
    ctClass.addField(CtField.make("private static final ThreadLocal __reread = new ThreadLocal();", ctClass));

    // Pick the patch by which archive API is available
    try {
      // The archive API that is present selects the variant. If neither exists, a no-op
      // rereadAnnotations is still added so callers always find the method.
      cp.get("org.glassfish.api.deployment.archive.ReadableArchive");
      processGf3(cp, ctClass); // ReadableArchive API
    } catch (NotFoundException e1) {
      try {
        cp.get("com.sun.enterprise.deployment.deploy.shared.AbstractArchive");
        processGf2(cp, ctClass); // AbstractArchive API
      } catch (NotFoundException e2) {
        // neither API found: add a no-op rereadAnnotations
        ctClass.addMethod(CtNewMethod.make("public void rereadAnnotations(Map archivistData) {}", ctClass));
      }
    }
  }

  /**
   * readAnnotations is wrapped so its arguments reach the descriptor during processAnnotations.
   * __context is cleared in finally, even on failure, so a later call on this thread never sees a
   * stale map. rereadAnnotations calls __readAnnotations directly, bypassing the wrapper, so
   * __context stays unset and the descriptor keeps the map from the first read.
   */
  private void processGf3(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("org.glassfish.api.deployment.archive");
    cp.importPackage("com.sun.enterprise.deployment.util");

    // readAnnotations(ReadableArchive archive, RootDeploymentDescriptor descriptor, Map extensionsMap)
    CtMethod origMethod = ctClass.getDeclaredMethod("readAnnotations", cp.get(new String[] {
        "org.glassfish.api.deployment.archive.ReadableArchive",
        "com.sun.enterprise.deployment.RootDeploymentDescriptor", Map.class.getName() }));

    // We keep a copy of the original as __readAnnotations.
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__readAnnotations", ctClass, null);
    // The copy must be added before setBody, because the new body calls __readAnnotations.
    ctClass.addMethod(copyMethod);

    // The new readAnnotations stores arguments into the ThreadLocal
    // context and calls __readAnnotations()
    origMethod
        .setBody("{Map m = new HashMap();m.put(\""
            + ARCHIVE
            + "\", $1);m.put(\""
            + ROOT_DEPLOYMENT
            + "\", $2);m.put(\""
            + EXTENSIONS
            + "\", $3);__context.set(m);try {return __readAnnotations($$);} finally {__context.set(null);}}");

    // And the rereading method
    ctClass
        .addMethod(CtNewMethod
            .make("public void rereadAnnotations(Map archivistData) {"
                + "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-Archivist\");\n"
                + "log.log( \"Rereading annotations!\" );\n"
                + "__reread.set( Boolean.TRUE );\n"
                + "try {"
                + "__readAnnotations("
                + "(ReadableArchive)archivistData.get( \""
                + ARCHIVE
                + "\" ),"
                + "(RootDeploymentDescriptor)archivistData.get( \""
                + ROOT_DEPLOYMENT
                + "\" ),"
                + "(Map)archivistData.get( \""
                + EXTENSIONS
                + "\" ));\n"
                + "} finally {"
                + "__reread.set( null );}"
                + "BundleDescriptor bd = (BundleDescriptor) archivistData.get( \""
                + ROOT_DEPLOYMENT
                + "\" );\n"
                + "bd.visit(new EjbBundleValidator());" + "}", ctClass));

    // While rereading, processAnnotations uses the descriptor's class loader
    CtMethod origProcessMethod = ctClass.getDeclaredMethod("processAnnotations", cp.get(new String[] {
        "com.sun.enterprise.deployment.RootDeploymentDescriptor",
        "com.sun.enterprise.deployment.annotation.impl.ModuleScanner",
        "org.glassfish.api.deployment.archive.ReadableArchive" }));
    CtMethod copyProcessMethod = CtNewMethod.copy(origProcessMethod, "__processAnnotations", ctClass, null);
    ctClass.addMethod(copyProcessMethod);
    // classLoader is swapped only while rereading and only when the descriptor has its own loader.
    // The finally restores it even if processing throws.
    origProcessMethod
        .setBody("{Map map = (Map)__context.get();if (map != null && $1 instanceof EjbBundleDescriptor) {((EjbBundleDescriptor) $1).jrSetArchivist(this, map);}"
            + "ClassLoader origLoader = classLoader;if (__reread.get() != null && $1 instanceof EjbBundleDescriptor && $1.getClassLoader() != null) {\n"
            + "classLoader = $1.getClassLoader();}"
            + "try {"
            + "    return __processAnnotations($$);"
            + "} finally {"
            + "    classLoader = origLoader;}" + "}");
  }

  /**
   * Same scheme for the two-argument readAnnotations, which has no extensions map. After
   * validating, rereadAnnotations also writes the deployment descriptors to the module's embedded
   * archive under the application's generated XML directory.
   */
  private void processGf2(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.deployment.deploy.shared");

    CtMethod origMethod = ctClass.getDeclaredMethod("readAnnotations", cp.get(new String[] {
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive", "com.sun.enterprise.deployment.BundleDescriptor" }));
    CtMethod copyMethod = CtNewMethod.copy(origMethod, "__readAnnotations", ctClass, null);
    ctClass.addMethod(copyMethod);

    // The new readAnnotations stores arguments into the ThreadLocal
    // context and calls __readAnnotations()
    origMethod.setBody("{Map m = new HashMap();m.put(\"" + ARCHIVE + "\", $1);m.put(\"" + ROOT_DEPLOYMENT + "\", $2);"
        + "__context.set(m);try {return __readAnnotations($$);} finally {__context.set(null);}}");

    // And the rereading method
    ctClass.addMethod(CtNewMethod.make("public void rereadAnnotations(Map archivistData) {"
        + "__reread.set( Boolean.TRUE );\n" + "try {" + "__readAnnotations(" + "(AbstractArchive)archivistData.get( \"" + ARCHIVE
        + "\" )," + "(BundleDescriptor)archivistData.get( \"" + ROOT_DEPLOYMENT + "\" ));\n" + "} finally {"
        + "__reread.set( null );}"
        + "BundleDescriptor bd = (BundleDescriptor) archivistData.get( \"" + ROOT_DEPLOYMENT + "\" );\n"
        + "bd.visit(new com.sun.enterprise.deployment.util.EjbBundleValidator());"
        + "FileArchive appArchive = new FileArchive();\n"
        + "appArchive.open( bd.getApplication().getGeneratedXMLDirectory() );\n"
        + "AbstractArchive a = appArchive.getEmbeddedArchive(bd.getModuleDescriptor().getArchiveUri());\n"
        + "writeDeploymentDescriptors(a);" + "}", ctClass));

    // While rereading, processAnnotations uses the descriptor's class loader
    CtMethod origProcessMethod = ctClass.getDeclaredMethod("processAnnotations", cp.get(new String[] {
        "com.sun.enterprise.deployment.BundleDescriptor",
        "com.sun.enterprise.deployment.deploy.shared.AbstractArchive" }));
    CtMethod copyProcessMethod = CtNewMethod.copy(origProcessMethod, "__processAnnotations", ctClass, null);
    ctClass.addMethod(copyProcessMethod);
    origProcessMethod
        .setBody("{Map map = (Map)__context.get();if (map != null && $1 instanceof EjbBundleDescriptor) {((EjbBundleDescriptor) $1).jrSetArchivist(this, map);}"
            + "ClassLoader origLoader = classLoader;if (__reread.get() != null && $1 instanceof EjbBundleDescriptor && $1.getClassLoader() != null) {\n"
            + "classLoader = $1.getClassLoader();}"
            + "try {"
            + "    return __processAnnotations($$);"
            + "} finally {"
            + "    classLoader = origLoader;"
            + "    $1.setFullFlag(false);}" + "}");
  }
}
