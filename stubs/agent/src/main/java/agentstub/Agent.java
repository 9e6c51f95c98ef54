// Stand-in for the agent's host part: a -javaagent premain that loads the plug-in named in the
// manifest of the jar or class directory given as its argument, and a transformer that hands each
// registered class to its processor.
package agentstub;

import java.io.*;
import java.lang.instrument.*;
import java.net.*;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.*;
import org.zeroturnaround.javarebel.*;

public class Agent implements Integration, ClassFileTransformer {
  public static final Agent INSTANCE = new Agent();
  public static Instrumentation instrumentation;
  private final Map<String, ClassBytecodeProcessor> processors = new ConcurrentHashMap<>();

  public static void premain(String args, Instrumentation inst) throws Exception {
    instrumentation = inst;
    File path = new File(args);
    Manifest manifest;
    if (path.isDirectory()) {
      try (InputStream in = new FileInputStream(new File(path, "META-INF/MANIFEST.MF"))) {
        manifest = new Manifest(in);
      }
    } else {
      try (JarFile jar = new JarFile(path)) {
        manifest = jar.getManifest();
      }
    }
    ClassLoader loader = new URLClassLoader(new URL[] { path.toURI().toURL() }, Agent.class.getClassLoader());
    Plugin plugin = (Plugin) loader.loadClass(manifest.getMainAttributes().getValue("Agent-Plugin"))
        .getDeclaredConstructor().newInstance();
    Logger log = LoggerFactory.getInstance();
    ReloaderFactory.getInstance();
    inst.addTransformer(INSTANCE, true);
    if (plugin.checkDependencies(ClassLoader.getSystemClassLoader(), null)) {
      plugin.preinit();
      log.echo("Plugin " + plugin.getId() + " enabled: " + plugin.getName() + " - " + plugin.getDescription());
    } else {
      log.echo("Plugin " + plugin.getId() + " not enabled");
    }
  }

  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    processors.put(className, processor);
    LoggerFactory.getInstance().log("Registered " + processor.getClass().getName() + " for " + className);
  }

  public void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames)
      addIntegrationProcessor(className, processor);
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
    if (className == null)
      return null;
    ReloaderFactory.getInstance().loaded(pd, className, bytes);
    String name = className.replace('/', '.');
    ClassBytecodeProcessor processor = redefined == null ? processors.get(name) : null;
    return processor == null ? null : processor.process(loader, name, bytes);
  }
}
