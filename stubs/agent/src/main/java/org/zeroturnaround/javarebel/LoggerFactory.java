// Stand-in for the agent SDK: hands out the agent's log.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  public static Logger getInstance() {
    return new Logger("");
  }
}
