// Stand-in for GlassFish's module scanner: collects the class files of a module's directories and jars.
package com.sun.enterprise.deployment.annotation.impl;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import java.util.zip.*;
import org.glassfish.api.deployment.archive.ReadableArchive;

public class ModuleScanner {
  private final Set<String> entries = new LinkedHashSet<>();
  private ClassLoader classLoader;

  public void process(ReadableArchive archive, Object descriptor, ClassLoader loader) throws IOException {
    classLoader = loader;
    addScanDirectory(new File(archive.getURI()));
  }

  protected void addScanClassName(String name) {
    if (name.endsWith(".class"))
      entries.add(name.substring(0, name.length() - 6).replace('/', '.').replace(File.separatorChar, '.'));
  }

  protected void addScanJar(File jar) throws IOException {
    try (ZipFile zip = new ZipFile(jar)) {
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements();)
        addScanClassName(e.nextElement().getName());
    }
  }

  protected void addScanDirectory(File dir) throws IOException {
    try (Stream<Path> files = Files.walk(dir.toPath())) {
      for (Iterator<Path> i = files.iterator(); i.hasNext();)
        addScanClassName(dir.toPath().relativize(i.next()).toString());
    }
  }

  public Set<Class> getElements() {
    Set<Class> classes = new LinkedHashSet<>();
    for (String name : entries) {
      try {
        classes.add(classLoader.loadClass(name));
      } catch (ClassNotFoundException | LinkageError e) {
      }
    }
    return classes;
  }
}
