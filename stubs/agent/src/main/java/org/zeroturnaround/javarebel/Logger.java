// Stand-in for the agent SDK's log: echo always prints, the rest only with -Dagent.log=true.
package org.zeroturnaround.javarebel;

public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String name) {
    return new Logger("[" + name + "] ");
  }

  public boolean isEnabled() {
    return Boolean.getBoolean("agent.log");
  }

  public boolean isTraceEnabled() {
    return isEnabled();
  }

  public void echo(String msg) {
    System.err.println(prefix + msg);
  }

  public void errorEcho(Throwable t) {
    System.err.print(prefix);
    t.printStackTrace();
  }

  public void log(String msg) {
    if (isEnabled())
      echo(msg);
  }

  public void trace(String msg) {
    log(msg);
  }

  public void error(Throwable t) {
    if (isEnabled())
      errorEcho(t);
  }
}
