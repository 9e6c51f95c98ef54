// Stand-in for GlassFish's session bean context.
package com.sun.ejb.containers;

public class SessionContextImpl extends EJBContextImpl {
  SessionContextImpl(Object ejb, BaseContainer container) {
    super(ejb, container);
  }
}
