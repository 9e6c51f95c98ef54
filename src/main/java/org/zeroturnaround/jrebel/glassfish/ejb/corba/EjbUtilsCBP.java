/*
 * Processor that yields no transformation: process always ends by throwing
 * UnsupportedOperationException, whichever class arrives, so nothing is rewritten through it.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EjbUtilsCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    throw new UnsupportedOperationException("EjbUtilsCBP is not written yet");
  }
}
