/*
 * Rewrites a GlassFish EJB container class so that a change to any of its reloadable interfaces or
 * its bean class rebuilds the container's invocation info in place. In each constructor, the call
 * to initializeInvocationInfo is wrapped so that it first collects the watched classes and
 * registers the container as a reload listener. Inside initializeInvocationInfo, the write to
 * proxyInvocationInfoMap becomes a proxy whose handler target is swapped on every rebuild.
 * onClassEvent reruns that initialization and sets a dirty flag, so the next bean invocation
 * redoes environment setup and injection. A non-null __interfaces is what turns the proxy and
 * authorization paths on.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseContainerCBP extends JavassistClassBytecodeProcessor {

  /**
   * Adds an empty jrReinitialize to EjbBundleDescriptor in the same pool so that the onClassEvent
   * source compiled below, which calls it on the bundle descriptor, resolves; here the method only
   * has to exist.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    ebdClass.addMethod(CtNewMethod.make(
      "public void jrReinitialize() {}",
      ebdClass));
  }

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the injected source strings use short names such as Logger, ProxyFactory,
    // WeakUtil, MethodMap and ReloaderFactory.
    cp.importPackage("java.lang.ref");
    cp.importPackage("java.util");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.ejb.containers.util");
    cp.importPackage("org.zeroturnaround.bundled.javassist.util.proxy");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Has to run before onClassEvent is compiled at the end of process, because that body calls
    // jrReinitialize on the descriptor.
    prepareDependencies(cp, cl);

    ctClass.addField(CtField.make("" +
      "private static final Logger jrLogger = " +
      "LoggerFactory.getInstance().productPrefix(\"GlassFish-BaseContainer\");",
      ctClass));
    // Implementing ClassEventListener lets the constructor code pass this to
    // addClassReloadListener, and it makes the added priority and onClassEvent methods the
    // callbacks.
    ctClass.addInterface(cp.get(
      ClassEventListener.class.getName()
    ));

    // Static, so one factory, configured in the class initializer to subclass MethodMap, serves
    // every container instance.
    ctClass.addField(CtField.make("" +
      "private static ProxyFactory __proxyFactory;",
      ctClass));
    // Holds the current target map behind the proxy; created on the first rebuild and retargeted
    // on later ones.
    ctClass.addField(CtField.make("" +
      "private RedirectMethodHandler __methodHandler;",
      ctClass));
    // Weak set of the watched classes; it stays null when nothing reloadable was found, which
    // disables the proxy and the authorize bypass.
    ctClass.addField(CtField.make("" +
      "private Set __interfaces;",
      ctClass));
    // Snapshot of the invocationInfoMap keys taken when the proxy is first installed; authorize
    // uses it to tell new methods from original ones.
    ctClass.addField(CtField.make("" +
      "private Set __originalMethods;",
      ctClass));
    // Value of ejbClass captured just before loadGeneratedSerializableClass runs, so that both
    // this class and the one seen later can be watched.
    ctClass.addField(CtField.make("" +
      "private Class __origEjbClass;",
      ctClass));

    // A failure here is only logged; the factory then stays null, the later create call throws
    // inside its own try, and the original unproxied assignment runs instead.
    ctClass.getClassInitializer().insertAfter("{" +
      "try {" +
      "__proxyFactory = new ProxyFactory();" +
      "__proxyFactory.setSuperclass(MethodMap.class);" +
      "} catch (Throwable t) {" +
      "jrLogger.errorEcho(t);" +
      "}" +
      "}");
    

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      cs[i].instrument(new ExprEditor(){
        public void edit(MethodCall m) throws CannotCompileException {
          // The assignment is placed before $proceed, so it records ejbClass as it stood before
          // the call.
          if ("loadGeneratedSerializableClass".equals(m.getMethodName())) {
            m.replace("{  __origEjbClass = this.ejbClass;"+
              "  $_ = $proceed($$);"+
              "}");
          } else if ("initializeInvocationInfo".equals(m.getMethodName())) {
            // The watch list is built before $proceed runs the original initializeInvocationInfo,
            // so __interfaces is already set when the rewritten field write inside that method
            // checks it. The remote, home, local and local-home interfaces are added only when
            // isEnterprise() is true at instrumentation time. If filtering leaves the list empty,
            // nothing is registered and __interfaces stays null.
            m.replace("" +
              "{" +
              "try {" +
              "Collection ifaces = new ArrayList();"+
              (LicensingFactory.getInstance().isEnterprise() ? "ifaces.add(remoteIntf);"+
              "ifaces.add(homeIntf);"+
              "ifaces.add(localIntf);"+
              "ifaces.add(localHomeIntf);" : "") +
              "if (remoteBusinessIntfInfo != null) {"+
              "for (Iterator it = remoteBusinessIntfInfo.values().iterator(); it.hasNext();)"+
              "ifaces.add(((RemoteBusinessIntfInfo) it.next()).remoteBusinessIntf);"+
              "}"+
              "ifaces.add(remoteBusinessHomeIntf);"+
              "ifaces.addAll(localBusinessIntfs);"+
              "ifaces.add(localBusinessHomeIntf);"+
              "ifaces.add(ejbClass);"+
              "if (__origEjbClass != null) {" +
              "  ifaces.add(__origEjbClass);" +
              "}" +
              "ifaces = ReloaderUtil.getReloadableClassHierarchies(ifaces);"+
              "if (jrLogger.isEnabled())"+
              "jrLogger.log(MiscUtil.identityToString(this) + \" found \" + ifaces);"+
              "if (!ifaces.isEmpty()) {"+
              "__interfaces = WeakUtil.createWeakHashSet(ifaces);"+
              "jrLogger.echo(\"Watching '\" + ejbClass.getName() + \"' for changes\");"+
              "Class[] ifaceArray = (Class[]) ifaces.toArray(new Class[ifaces.size()]);"+
              "ReloaderFactory.getInstance().addClassReloadListener(ifaceArray, this);"+
              "} else if (jrLogger.isEnabled())"+
              "jrLogger.log(\"Skipping '\" + ejbClass.getName() + \"' - \" +"+
              "\"no reloadable interfaces \" + ClassReflectionUtil.getClassHierarchies(ifaces));"+
              "} catch (Throwable t) {"+
              "jrLogger.errorEcho(t);"+
              "}" +
              "$proceed($$);" +
              "}");
          }
        }
      });
    }

    // On the first write (proxyInvocationInfoMap still null), the proxy is stored in place of the
    // map, and later rebuilds only retarget the handler, so holders of the proxy see the new map.
    // When __interfaces is null or anything throws, done stays false and the original value is
    // assigned.
    ctClass.getDeclaredMethod("initializeInvocationInfo").instrument(new ExprEditor() {
      public void edit(FieldAccess f) throws CannotCompileException {
        // Redirect assignments to proxyInvocationInfoMap to proxy usage
        if ("proxyInvocationInfoMap".equals(f.getFieldName()) && f.isWriter()) {
          f.replace("{" +
            "boolean done = false;" +
            "if (__interfaces != null) {" +
            "try {" +
            "if (proxyInvocationInfoMap == null) {" +
            "__methodHandler = new RedirectMethodHandler($1);" +
            "MethodMap proxy = (MethodMap) __proxyFactory.create(new Class[] {Map.class}, new Object[] {Collections.EMPTY_MAP}, __methodHandler);" +
            "if (jrLogger.isTraceEnabled())" +
            "jrLogger.trace(\"Created proxy \" + MiscUtil.identityToString(proxy) + \" with target \" + MiscUtil.identityToString($1));" +
            "$proceed(proxy);" +
            "__originalMethods = WeakUtil.createWeakHashSet(invocationInfoMap.keySet());" +
            "} else {" +
            "__methodHandler.setTarget($1);" +
            "if (jrLogger.isTraceEnabled())" +
            "jrLogger.trace(\"Changed proxy \" + MiscUtil.identityToString(proxyInvocationInfoMap) + \" target \" + MiscUtil.identityToString($1));" +
            "}" +
            "done = true;" +
            "} catch (Throwable t) {" +
              "jrLogger.errorEcho(t);" +
            "}" +
            "}" +
            "if (!done)" +
            "$proceed($1);" +
            "}");
        }
      }
    });

    // For a watched container, a method missing from the original snapshot returns true before the
    // original authorization code runs; methods that were in the snapshot go through the normal
    // checks.
    ctClass.getDeclaredMethod("authorize").insertBefore("" +
      "{" +
        "if (__interfaces != null && !__originalMethods.contains($1.method)) {" +
          "if (jrLogger.isTraceEnabled())" +
          "jrLogger.trace(\"Skipping authorization for new method [\" + $1.method + \"]\");" +
          "return true;" +
        "}" +
      "}");

    // Probes for setInterceptorChain; a NotFoundException leaves the flag false, so onClassEvent
    // is compiled without the loops that would otherwise fail to compile.
    boolean setInterceptorChainExists = false;
    try {
      ctClass.getDeclaredMethod("setInterceptorChain");
      setInterceptorChainExists = true;
    } catch (NotFoundException e) { }

    // Must precede onClassEvent, which writes the __dirty field declared there.
    processInjection(cp, ctClass);

    ctClass.addMethod(CtNewMethod.make("" +
      "public int priority() { return PRIORITY_DEFAULT; }",
      ctClass));
    // Order matters: rebuilding the invocation info retargets the proxy, the interceptor chains
    // are then reapplied to each InvocationInfo in both maps, the bundle descriptor is
    // reinitialized, and only then is __dirty set, so environment setup and reinjection happen on
    // the next invocation rather than here.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void onClassEvent(int eventType, Class klass) {" +
      "jrLogger.log(\"Reinitializing container \" + MiscUtil.identityToString(this));" +
      "initializeInvocationInfo();" +
      (setInterceptorChainExists ?
        "for (Iterator it = invocationInfoMap.values().iterator(); it.hasNext();)" +
        "setInterceptorChain((InvocationInfo) it.next());" +
        "for (Iterator it = webServiceInvocationInfoMap.values().iterator(); it.hasNext();)" +
        "setInterceptorChain((InvocationInfo) it.next());" : ""
      ) +
      "ejbDescriptor.getEjbBundleDescriptor().jrReinitialize();" +
      "__dirty = true;" +
      "}",
      ctClass));
  }

  /**
   * Adds a lazy reinitialization step: the volatile __dirty flag set by onClassEvent is cleared
   * before setupEnvironment and the empty jrReinject hook run, so a nested entry into
   * jrReinitialize during setup sees false and does not repeat the work.
   */
  private void processInjection(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    ctClass.addField(CtField.make("private volatile boolean __dirty;", ctClass));
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinject() {}",
      ctClass));
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrReinitialize() {" +
        "if (__dirty) {" +
          "__dirty = false;" +
          "setupEnvironment();" +
          "jrReinject();" +
        "}" +
      "}",
      ctClass));
    // Each bean-invocation entry point checks the dirty flag first, so a reload is applied before
    // the bean method runs.
    ctClass.getDeclaredMethod("invokeBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("invokeTargetBeanMethod").insertBefore("{jrReinitialize();}");
    ctClass.getDeclaredMethod("intercept").insertBefore("{jrReinitialize();}");
    // Asking the reloader to check ejbClass on container entry can fire onClassEvent and set
    // __dirty before the invoke methods above test it.
    ctClass.getDeclaredMethod("onEnteringContainer").insertBefore("{ReloaderFactory.getInstance().checkAndReload(ejbClass);}");
  }
}
