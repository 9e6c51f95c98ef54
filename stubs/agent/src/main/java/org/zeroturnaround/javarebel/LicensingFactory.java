// Stand-in for the agent SDK's licence check: never licensed.
package org.zeroturnaround.javarebel;

public class LicensingFactory {
  public static LicensingFactory getInstance() {
    return new LicensingFactory();
  }

  public boolean isEnterprise() {
    return false;
  }
}
