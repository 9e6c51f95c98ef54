// Stand-in for the agent SDK: hands out the agent's reloader.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader RELOADER = new Reloader();

  public static Reloader getInstance() {
    return RELOADER;
  }
}
