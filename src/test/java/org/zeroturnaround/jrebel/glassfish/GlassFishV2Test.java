/*
 * Runs two end-to-end checks on the GlassFish v2 jar. Before each test the demo module is compiled
 * against that jar and PELaunch is started on it through Server with the agent; after each test
 * the process is destroyed. One test expects a changed security annotation to be read again, both
 * in the bean's behaviour and in the generated ejb-jar.xml, and expects a newly compiled bean to
 * become callable. The other expects the web service tester page to list the operations of Hello
 * as it is after recompiling.
 */
package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs on the GlassFish v2 stand-in, each through the agent as a JVM starts it. */
public class GlassFishV2Test {
  /**
   * The path is relative to the working directory, so the tests must run from a directory whose
   * parent holds stubs; the same jar serves as both the compile class path and the server class
   * path.
   */
  static final String V2 = "../stubs/glassfish-v2/target/glassfish-v2.jar";
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  File module;
  Server server;

  @Before
  public void start() throws Exception {
    module = GlassFishV3Test.module(tmp, V2);
    server = new Server(V2, "com.sun.enterprise.server.PELaunch", module, Server.AGENT);
  }

  @org.junit.After
  public void stop() {
    server.close();
  }

  @Test
  public void j7AnnotationsAreReadAgainAndNewEjbsGetContainersOnV2() throws Exception {
    // For module tmp/mod this names tmp/mod-generated/mod/META-INF/ejb-jar.xml, which the server
    // writes; the test only reads it, before and after the change.
    File ejbJar = new File(module + "-generated/mod/META-INF/ejb-jar.xml");
    assertTrue(Files.readString(ejbJar.toPath()).contains("<method name=\"secret\" permission=\"excluded\"/>"));
    assertTrue(server.call("Stateless secret").startsWith("! javax.ejb.EJBAccessException"));
    // NewBean is compiled before StatelessBean changes, and it is first called only after a call
    // to the changed Stateless bean. This is the same order in which GlassFishV3Test's new-bean
    // test finds NewBean present.
    Server.compile(module, V2, "demo.NewBean", GlassFishV3Test.NEW_BEAN);
    Server.compile(module, V2, "demo.StatelessBean", GlassFishV3Test.bean("Stateless", "Hello", "PermitAll"));
    assertEquals("=> secret", server.call("Stateless secret"));
    assertEquals("=> new x", server.call("NewBean hello x"));
    assertTrue(Files.readString(ejbJar.toPath()).contains("<method name=\"secret\" permission=\"unchecked\"/>"));
  }

  @Test
  public void j9TesterPageFollowsTheEndpointInterface() throws Exception {
    assertEquals("=> demo.Hello Web Service Tester: [hello, secret]", server.call("tester demo.Hello"));
    Server.compile(module, V2, "demo.Hello", GlassFishV3Test.hello("@javax.jws.WebMethod(operationName = \"greet\")"));
    // The tester is asked again only after a call through a bean; the answer to this call is not
    // checked.
    server.call("Stateless hello Bob");
    assertEquals("=> demo.Hello Web Service Tester: [greet, secret]", server.call("tester demo.Hello"));
  }
}
