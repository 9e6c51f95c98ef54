// Stand-in for GlassFish's deployment context (nothing in it is used).
package org.glassfish.api.deployment;

public interface DeploymentContext {
}
