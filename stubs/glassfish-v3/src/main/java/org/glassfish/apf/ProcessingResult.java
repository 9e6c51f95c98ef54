// Stand-in for GlassFish's annotation processing result (nothing in it is used).
package org.glassfish.apf;

public class ProcessingResult {
}
