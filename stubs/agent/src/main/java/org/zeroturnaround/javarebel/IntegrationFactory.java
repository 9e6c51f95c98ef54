// Stand-in for the agent SDK: hands out the host's Integration.
package org.zeroturnaround.javarebel;

import agentstub.Agent;

public class IntegrationFactory {
  public static Integration getInstance() {
    return Agent.INSTANCE;
  }
}
