// Stand-in for the agent SDK: registers processors by class name.
package org.zeroturnaround.javarebel;

public interface Integration {
  void addIntegrationProcessor(String className, ClassBytecodeProcessor processor);
  void addIntegrationProcessor(String[] classNames, ClassBytecodeProcessor processor);
}
