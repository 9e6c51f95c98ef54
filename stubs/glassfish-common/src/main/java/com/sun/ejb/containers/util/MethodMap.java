// Stand-in for GlassFish's method lookup table (final, as in GlassFish).
package com.sun.ejb.containers.util;

import java.util.HashMap;
import java.util.Map;

public final class MethodMap extends HashMap {
  public MethodMap(Map map) {
    super(map);
  }
}
