/*
 * Transforms no class: whatever ClassPool, loader and CtClass reach process, the method throws
 * UnsupportedOperationException before touching them, so nothing is patched.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.corba;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class IDLNameTranslatorImplCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    throw new UnsupportedOperationException("IDLNameTranslatorImplCBP is not written yet");
  }
}
