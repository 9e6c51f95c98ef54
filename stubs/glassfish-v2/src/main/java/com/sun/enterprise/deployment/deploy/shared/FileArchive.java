// Stand-in for GlassFish v2's directory archive.
package com.sun.enterprise.deployment.deploy.shared;

import java.io.*;

public class FileArchive extends AbstractArchive {
  private File dir;

  public void open(String path) {
    dir = new File(path);
  }

  public String getArchiveUri() {
    return dir.getPath();
  }

  public AbstractArchive getEmbeddedArchive(String name) {
    FileArchive archive = new FileArchive();
    archive.open(new File(dir, name).getPath());
    return archive;
  }

  public OutputStream putNextEntry(String name) throws IOException {
    File file = new File(dir, name);
    file.getParentFile().mkdirs();
    return new FileOutputStream(file);
  }
}
