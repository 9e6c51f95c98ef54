// Stand-in for GlassFish's security manager type: decides whether a call may proceed.
package com.sun.enterprise.security;

import com.sun.ejb.EjbInvocation;

public interface SecurityManager {
  boolean authorize(EjbInvocation inv);
}
