// Stand-in for the agent SDK: told when a class it watches is reloaded.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_DEFAULT = 0;
  void onClassEvent(int eventType, Class klass);
  int priority();
}
