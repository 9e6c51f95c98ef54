/*
 * Patches a singleton EJB container class so it remembers the bean contexts it creates and can
 * inject into them again. Returned contexts are kept as keys of a synchronized WeakHashMap used as
 * a weak set. The added jrReinject re-runs injection on those that still hold a bean instance.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class AbstractSingletonContainerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Name of the method whose return value is recorded. The default is createSingletonEJB.
   */
  private final String createMethod;

  public AbstractSingletonContainerCBP() {
    this("createSingletonEJB");
  }

  // Subclasses name the method that creates their bean contexts.
  protected AbstractSingletonContainerCBP(String createMethod) {
    this.createMethod = createMethod;
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb.containers");

    ctClass.addField(CtField.make("private final Map __beanContexts = Collections.synchronizedMap(new WeakHashMap());",
        ctClass));

    // $_ is the created context, stored as a key with a null value. Weak keys let discarded
    // contexts be collected.
    ctClass.getDeclaredMethod(createMethod).insertAfter("{__beanContexts.put($_, null);}");

    // We have to check, if there exists a single-argumented injectEjbInstance() method in superclass...
    String injectInstance = "injectEjbInstance(ec);";
    // Only the direct superclass is checked. A NotFoundException selects the two-argument
    // injectEjbInstance form instead.
    try {
      ctClass.getSuperclass().getDeclaredMethod("injectEjbInstance",
          cp.get(new String[] { "com.sun.ejb.containers.EJBContextImpl" }));
    } catch (NotFoundException e) {
      injectInstance = "injectEjbInstance(ec.getEJB(), ec);";
    }

    // The key set is copied while holding the map's lock, because iterating a synchronizedMap
    // needs manual locking. Reinjection then runs outside the lock.
    ctClass.addMethod(CtNewMethod
        .make("public void jrReinject() {" + "Collection beanContexts;\n" + "synchronized(__beanContexts) {\n"
            + "    beanContexts = new ArrayList(__beanContexts.keySet());\n" + "}\n"
            + "for (Iterator i = beanContexts.iterator(); i.hasNext();) {\n" + "    EJBContextImpl ec = (EJBContextImpl) i.next();\n"
            + "    if (ec.getEJB() != null) {\n" + injectInstance + "}" + "}" + "\n" + "}", ctClass));
  }
}
