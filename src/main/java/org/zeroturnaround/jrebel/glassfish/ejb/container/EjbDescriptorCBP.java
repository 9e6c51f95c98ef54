package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds jrReinitialize(), which EjbBundleDescriptor.jrReinitialize() calls before annotations are
 * read again: it forgets the method permissions that annotation processing derived, so that the
 * re-read rebuilds them from the changed classes.
 */
public class EjbDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinitialize() {" +
        "getPermissionedMethodsByPermission().clear();" +
      "}",
      ctClass));
  }
}
