package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * GlassFish v2 loads a deployed application's descriptors without processing annotations, so the
 * EJB bundle never meets its archivist and cannot re-read them. This turns annotation processing
 * on wherever AppsManager sets it, so that ArchivistCBP's hooks run.
 */
public class AppsManagerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("setAnnotationProcessingRequested".equals(m.getMethodName())) {
          m.replace("{$proceed(true);}");
        }
      }
    });
  }
}
