// Stand-in for the agent SDK: one directory or jar that a rebel.xml maps.
package org.zeroturnaround.javarebel;

import java.io.File;

public class RebelSource {
  private final File file;
  private final boolean dir;
  private final boolean patterns;

  RebelSource(File file, boolean dir, boolean patterns) {
    this.file = file;
    this.dir = dir;
    this.patterns = patterns;
  }

  public File getFile() {
    return file;
  }

  public boolean isDir() {
    return dir;
  }

  public boolean isJar() {
    return !dir;
  }

  public boolean hasPatterns() {
    return patterns;
  }

  public String toString() {
    return (dir ? "dir " : "jar ") + file + (patterns ? " (with patterns)" : "");
  }
}
