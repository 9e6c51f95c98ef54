// Stand-in for GlassFish's info on one remote business interface.
package com.sun.ejb.containers;

final class RemoteBusinessIntfInfo {
  Class remoteBusinessIntf;
}
