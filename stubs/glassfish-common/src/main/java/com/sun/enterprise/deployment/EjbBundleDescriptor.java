// Stand-in for GlassFish's EJB module descriptor.
package com.sun.enterprise.deployment;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.*;
import javax.annotation.security.*;
import javax.ejb.*;

public class EjbBundleDescriptor extends BundleDescriptor {
  private final Set<EjbDescriptor> ejbs = new LinkedHashSet<>();

  public Set<EjbDescriptor> getEjbs() {
    return ejbs;
  }

  public EjbDescriptor getEjbByName(String name) {
    for (EjbDescriptor ejb : ejbs)
      if (ejb.getName().equals(name))
        return ejb;
    return null;
  }

  public void addEjb(EjbDescriptor ejb) {
    ejb.setEjbBundleDescriptor(this);
    ejbs.add(ejb);
  }

  /**
   * Turns a @Stateless, @Stateful or @Singleton class, loaded by the given loader, into an EJB of
   * this module, with its business interfaces and its methods' permissions.
   */
  public void processAnnotations(String className, ClassLoader loader) throws java.io.IOException {
    Class c;
    try {
      c = loader.loadClass(className);
    } catch (ClassNotFoundException e) {
      throw new java.io.IOException(e);
    }
    for (Class<? extends Annotation> type : List.of(Stateless.class, Stateful.class, Singleton.class)) {
      Annotation a = c.getAnnotation(type);
      if (a == null)
        continue;
      String name = a instanceof Stateless ? ((Stateless) a).name() : a instanceof Stateful ? ((Stateful) a).name() : ((Singleton) a).name();
      name = name.isEmpty() ? c.getSimpleName() : name;
      EjbDescriptor ejb = getEjbByName(name);
      if (ejb == null)
        addEjb(ejb = new EjbDescriptor(name, type.getSimpleName()));
      ejb.setEjbClassName(c.getName());
      // Every interface the class implements that is not marked @Remote becomes a local business
      // interface here, including java.io.Serializable, which the EJB rules leave out. @Local or
      // @Remote placed on the bean class itself is not read.
      for (Class intf : c.getInterfaces())
        (intf.isAnnotationPresent(Remote.class) ? ejb.getRemoteBusinessClassNames() : ejb.getLocalBusinessClassNames()).add(intf.getName());
      for (Method m : c.getMethods()) {
        if (m.getDeclaringClass() == Object.class)
          continue;
        String[] own = permissions(m);
        for (String permission : own.length > 0 ? own : permissions(c))
          ejb.addPermissionedMethod(permission, m.getName());
      }
    }
  }

  private static String[] permissions(java.lang.reflect.AnnotatedElement e) {
    if (e.isAnnotationPresent(DenyAll.class))
      return new String[] { "excluded" };
    if (e.isAnnotationPresent(RolesAllowed.class))
      return e.getAnnotation(RolesAllowed.class).value();
    if (e.isAnnotationPresent(PermitAll.class) || e instanceof Class)
      return new String[] { "unchecked" };
    return new String[0];
  }
}
