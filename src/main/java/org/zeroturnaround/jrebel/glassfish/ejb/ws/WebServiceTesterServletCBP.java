package org.zeroturnaround.jrebel.glassfish.ejb.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class WebServiceTesterServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    throw new UnsupportedOperationException("WebServiceTesterServletCBP is not written yet: issue 5");
  }
}
