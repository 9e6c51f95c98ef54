/*
 * Makes a bundle descriptor class a class reload listener that empties its injectionInfos cache on
 * each class event. Each constructor that calls super registers the new instance through a
 * WeakReference, and its priority is the default plus 100.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BundleDescriptorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(
      ClassEventListener.class.getName()
    ));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Only constructors that call super register, so a constructor that delegates to this(...)
      // does not register the same instance twice.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    ctClass.addMethod(CtNewMethod.make("" +
      "public int priority() {return PRIORITY_DEFAULT + 100;}",
      ctClass));
    
    ctClass.addMethod(CtNewMethod.make("" +
      "public void onClassEvent(int eventType, Class klass) {" +
      "injectionInfos.clear();" +
      "}",
      ctClass));
  }
}
