// Stand-in for GlassFish's EJB container base: the invocation path, invocation info and @EJB
// injection, with the deployed containers in one list.
package com.sun.ejb.containers;

import com.sun.ejb.Container;
import com.sun.ejb.EjbInvocation;
import com.sun.ejb.InvocationInfo;
import com.sun.ejb.containers.util.MethodMap;
import com.sun.enterprise.deployment.EjbDescriptor;
import com.sun.enterprise.security.SecurityManager;
import java.lang.reflect.*;
import java.util.*;

public abstract class BaseContainer implements Container {
  public static final List<BaseContainer> deployed;
  protected Class ejbClass;
  protected Class localBusinessHomeIntf;
  protected Set<Class> localBusinessIntfs = new HashSet<>();
  protected Class remoteBusinessHomeIntf;
  protected Map<String, RemoteBusinessIntfInfo> remoteBusinessIntfInfo = new HashMap<>();
  protected EjbDescriptor ejbDescriptor;
  protected Map invocationInfoMap;
  protected Map webServiceInvocationInfoMap = new HashMap();
  private MethodMap proxyInvocationInfoMap;
  protected SecurityManager securityManager;
  private EJBContextImpl context;

  static {
    deployed = new ArrayList<>();
  }

  protected BaseContainer(EjbDescriptor desc, ClassLoader loader) throws Exception {
    ejbDescriptor = desc;
    ejbClass = loader.loadClass(desc.getEjbClassName());
    for (String name : desc.getLocalBusinessClassNames())
      localBusinessIntfs.add(loader.loadClass(name));
    for (String name : desc.getRemoteBusinessClassNames()) {
      RemoteBusinessIntfInfo info = new RemoteBusinessIntfInfo();
      info.remoteBusinessIntf = loader.loadClass(name);
      remoteBusinessIntfInfo.put(name, info);
    }
    initializeInvocationInfo();
  }

  private void initializeInvocationInfo() throws Exception {
    invocationInfoMap = new HashMap();
    Set<Class> intfs = new HashSet<>(localBusinessIntfs);
    for (RemoteBusinessIntfInfo info : remoteBusinessIntfInfo.values())
      intfs.add(info.remoteBusinessIntf);
    for (Class intf : intfs) {
      for (Method m : intf.getMethods()) {
        InvocationInfo info = new InvocationInfo();
        info.ejbName = ejbDescriptor.getName();
        info.method = m;
        setInterceptorChain(info);
        invocationInfoMap.put(m, info);
      }
    }
    proxyInvocationInfoMap = new MethodMap(invocationInfoMap);
  }

  private void setInterceptorChain(InvocationInfo info) {
    try {
      info.targetMethod1 = ejbClass.getMethod(info.method.getName(), info.method.getParameterTypes());
    } catch (NoSuchMethodException e) {
      info.targetMethod1 = null;
    }
  }

  private void setupEnvironment() throws javax.naming.NamingException {
  }

  public final EjbDescriptor getEjbDescriptor() {
    return ejbDescriptor;
  }

  public final SecurityManager getSecurityManager() {
    return securityManager;
  }

  public final void setSecurityManager(SecurityManager sm) {
    securityManager = sm;
  }

  public void startApplication(boolean deploy) {
    deployed.add(this);
  }

  public void doAfterApplicationDeploy() {
    startApplication(true);
  }

  public static BaseContainer newContainer(EjbDescriptor desc, ClassLoader loader, SecurityManager sm) throws Exception {
    BaseContainer container = "Stateful".equals(desc.getType()) ? new StatefulSessionContainer(desc, loader)
        : "Singleton".equals(desc.getType()) ? new AbstractSingletonContainer(desc, loader)
        : new StatelessSessionContainer(desc, loader);
    container.setSecurityManager(sm);
    return container;
  }

  public List<Method> getCallableMethods() {
    List<Method> methods = new ArrayList<>(invocationInfoMap.keySet());
    methods.addAll(Arrays.asList(ejbClass.getMethods()));
    return methods;
  }

  abstract EJBContextImpl createContext() throws Exception;

  <T extends EJBContextImpl> T injected(T context) throws Exception {
    injectEjbInstance(context);
    return context;
  }

  protected void injectEjbInstance(EJBContextImpl context) throws Exception {
    for (Field f : ejbDescriptor.getEjbBundleDescriptor().getInjectionInfoByClass(ejbClass)) {
      for (BaseContainer target : deployed) {
        if (target.localBusinessIntfs.contains(f.getType()) || target.remoteBusinessIntfInfo.containsKey(f.getType().getName())) {
          f.setAccessible(true);
          f.set(context.getEJB(), Proxy.newProxyInstance(f.getType().getClassLoader(), new Class[] { f.getType() },
              (proxy, m, args) -> target.invoke(m, args)));
        }
      }
    }
  }

  public boolean authorize(EjbInvocation inv) {
    return invocationInfoMap.containsKey(inv.method) && securityManager.authorize(inv);
  }

  final void onEnteringContainer() {
  }

  public Object invoke(Method method, Object[] args) throws Throwable {
    onEnteringContainer();
    EjbInvocation inv = new EjbInvocation();
    inv.method = method;
    inv.methodParams = args;
    if (!authorize(inv))
      throw new javax.ejb.EJBAccessException("Client not authorized for this invocation: " + method.getName());
    return intercept(inv);
  }

  Object intercept(EjbInvocation inv) throws Throwable {
    synchronized (this) {
      // This stub creates one bean instance per container on the first call and reuses it for
      // every caller, whatever the bean kind. Under the EJB rules, a stateful bean has its own
      // instance for each client session and stateless beans are taken from a pool.
      if (context == null)
        context = createContext();
    }
    inv.ejb = context.getEJB();
    return invokeBeanMethod(inv);
  }

  public Object invokeBeanMethod(EjbInvocation inv) throws Throwable {
    InvocationInfo info = (InvocationInfo) proxyInvocationInfoMap.get(inv.method);
    Method target = info != null && info.targetMethod1 != null ? info.targetMethod1 : inv.method;
    return invokeTargetBeanMethod(target, inv, inv.ejb, inv.methodParams, securityManager);
  }

  Object invokeTargetBeanMethod(Method method, EjbInvocation inv, Object ejb, Object[] params, SecurityManager mgr) throws Throwable {
    try {
      return method.invoke(ejb, params);
    } catch (InvocationTargetException e) {
      // The bean's exception is rethrown unchanged, runtime exceptions included. Under the EJB
      // rules, a system (runtime) exception reaches a business-interface client as an EJBException
      // and the instance is discarded; only application exceptions pass through as thrown.
      throw e.getCause();
    }
  }
}
