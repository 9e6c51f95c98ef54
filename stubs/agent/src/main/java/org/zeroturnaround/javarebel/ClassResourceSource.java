// Stand-in for the agent SDK: a source of class resources, passed to checkDependencies.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
}
