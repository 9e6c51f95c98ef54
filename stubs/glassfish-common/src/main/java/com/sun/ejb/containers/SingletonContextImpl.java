// Stand-in for GlassFish's singleton bean context.
package com.sun.ejb.containers;

public class SingletonContextImpl extends EJBContextImpl {
  SingletonContextImpl(Object ejb, BaseContainer container) {
    super(ejb, container);
  }
}
