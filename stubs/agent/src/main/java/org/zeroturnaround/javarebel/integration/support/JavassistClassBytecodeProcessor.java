// Stand-in for the agent SDK: runs a Javassist patch on a class as it loads.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import javassist.*;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.LoggerFactory;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {
  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    try {
      ClassPool cp = new ClassPool();
      cp.appendClassPath(new LoaderClassPath(cl != null ? cl : ClassLoader.getSystemClassLoader()));
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Throwable t) {
      LoggerFactory.getInstance().echo(getClass().getName() + " failed on " + className + ", loading it unpatched");
      LoggerFactory.getInstance().errorEcho(t);
      return null;
    }
  }
}
