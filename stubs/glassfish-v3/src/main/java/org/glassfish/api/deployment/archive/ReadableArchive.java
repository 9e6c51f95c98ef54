// Stand-in for GlassFish's readable archive: where a module's files are.
package org.glassfish.api.deployment.archive;

import java.net.URI;

public interface ReadableArchive {
  URI getURI();
}
