package org.zeroturnaround.jrebel.glassfish.ejb.ws;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * The tester servlet keeps, per endpoint interface, the operations it derived to build the test
 * page. Each servlet listens for class events (held weakly) and drops what it derived from a
 * reloaded interface, so that the next page is built from the interface as it now is.
 */
public class WebServiceTesterServletCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
      }
    }
    ctClass.addMethod(CtNewMethod.make("" +
      "public int priority() {return PRIORITY_DEFAULT;}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("" +
      "public void onClassEvent(int eventType, Class klass) {" +
      "endpointOperations.remove(klass);" +
      "}",
      ctClass));
  }
}
