// Stand-in for GlassFish v2's archive type.
package com.sun.enterprise.deployment.deploy.shared;

import java.io.IOException;
import java.io.OutputStream;

public abstract class AbstractArchive {
  public abstract String getArchiveUri();

  public abstract AbstractArchive getEmbeddedArchive(String name) throws IOException;

  public abstract OutputStream putNextEntry(String name) throws IOException;
}
