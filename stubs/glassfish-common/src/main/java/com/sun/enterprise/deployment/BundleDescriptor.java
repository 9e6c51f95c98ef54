// Stand-in for GlassFish's module descriptor: caches the @EJB fields of each bean class.
package com.sun.enterprise.deployment;

import com.sun.enterprise.deployment.util.EjbBundleValidator;
import java.lang.reflect.Field;
import java.util.*;

public abstract class BundleDescriptor extends RootDeploymentDescriptor {
  private final Hashtable<Class, List<Field>> injectionInfos = new Hashtable<>();

  private Application application;
  private ModuleDescriptor moduleDescriptor;
  private boolean fullFlag;

  public BundleDescriptor() {
  }

  public Application getApplication() {
    return application;
  }

  public ModuleDescriptor getModuleDescriptor() {
    return moduleDescriptor;
  }

  void setApplication(Application application, ModuleDescriptor moduleDescriptor) {
    this.application = application;
    this.moduleDescriptor = moduleDescriptor;
  }

  public void setFullFlag(boolean fullFlag) {
    this.fullFlag = fullFlag;
  }

  public void visit(EjbBundleValidator validator) {
    validator.accept((EjbBundleDescriptor) this);
  }

  public List<Field> getInjectionInfoByClass(Class clazz) {
    // Only fields annotated @EJB are collected here, walking up the superclasses, and the result
    // is a list of fields. GlassFish's injection info also covers annotated setter methods and
    // other resource annotations.
    return injectionInfos.computeIfAbsent(clazz, c -> {
      List<Field> fields = new ArrayList<>();
      for (Class k = c; k != null; k = k.getSuperclass())
        for (Field f : k.getDeclaredFields())
          if (f.isAnnotationPresent(javax.ejb.EJB.class))
            fields.add(f);
      return fields;
    });
  }
}
