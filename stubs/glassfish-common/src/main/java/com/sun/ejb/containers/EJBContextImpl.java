// Stand-in for GlassFish's bean context: holds one bean instance.
package com.sun.ejb.containers;

public abstract class EJBContextImpl {
  private final Object ejb;

  EJBContextImpl(Object ejb, BaseContainer container) {
    this.ejb = ejb;
  }

  public Object getEJB() {
    return ejb;
  }
}
