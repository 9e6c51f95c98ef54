// Stand-in for the agent's reloader: redefines classes whose class file changed in their class
// directory (method bodies only) and tells the listeners, highest priority first.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.security.ProtectionDomain;
import java.util.*;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import agentstub.Agent;

public class Reloader {
  private final Map<String, byte[]> loaded = new HashMap<>();
  private final Map<Class, List<ClassEventListener>> listeners = new WeakHashMap<>();
  private final List<WeakReference> globalListeners = new ArrayList<>();

  public synchronized void addClassReloadListener(Class[] classes, ClassEventListener listener) {
    for (Class c : classes)
      listeners.computeIfAbsent(c, k -> new ArrayList<>()).add(listener);
  }

  public synchronized void addClassReloadListener(WeakReference listener) {
    globalListeners.add(listener);
  }

  public boolean checkAndReload(Class klass) {
    List<Class> changed = new ArrayList<>();
    synchronized (this) {
      for (Object o : ReloaderUtil.getReloadableClassHierarchies(Collections.singleton(klass))) {
        Class c = (Class) o;
        File f = classFile(c);
        try {
          byte[] now = Files.readAllBytes(f.toPath());
          if (!Arrays.equals(now, loaded.get(f.getPath()))) {
            // Instrumentation.redefineClasses rejects any change beyond method bodies on a
            // standard JVM, so added or removed fields and methods are logged here and the class
            // is not reported as changed. JRebel reloads such structural changes.
            Agent.instrumentation.redefineClasses(new ClassDefinition(c, now));
            changed.add(c);
          }
        } catch (Throwable t) {
          LoggerFactory.getInstance().errorEcho(t);
        }
      }
    }
    for (Class c : changed)
      fire(c);
    return !changed.isEmpty();
  }

  private void fire(Class c) {
    List<ClassEventListener> all = new ArrayList<>();
    synchronized (this) {
      all.addAll(listeners.getOrDefault(c, Collections.emptyList()));
      for (WeakReference ref : globalListeners) {
        Object l = ref.get();
        if (l != null)
          all.add((ClassEventListener) l);
      }
    }
    all.sort((a, b) -> b.priority() - a.priority());
    for (ClassEventListener l : all)
      l.onClassEvent(1, c);
  }

  public static File classFile(Class c) {
    return classFile(c.getProtectionDomain(), c.getName().replace('.', '/'));
  }

  static File classFile(ProtectionDomain pd, String internalName) {
    try {
      File dir = new File(pd.getCodeSource().getLocation().toURI());
      return dir.isDirectory() ? new File(dir, internalName + ".class") : null;
    } catch (Exception e) {
      return null;
    }
  }

  public synchronized void loaded(ProtectionDomain pd, String internalName, byte[] bytes) {
    File f = pd == null ? null : classFile(pd, internalName);
    if (f != null)
      loaded.put(f.getPath(), bytes);
  }
}
