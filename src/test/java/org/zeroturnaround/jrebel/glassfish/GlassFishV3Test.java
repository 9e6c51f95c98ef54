/*
 * End-to-end tests of the plug-in on the GlassFish v3 jar. Before each test a fresh module of demo
 * sources is compiled into a temporary folder. Each test then starts ASMain on it through Server,
 * sends text commands to the beans, recompiles sources to change them while the server runs, and
 * checks the answer lines and the accumulated log. The static helpers bean, hello, module and
 * NEW_BEAN build the sources and are shared with GlassFishV2Test. Each test closes its Server by
 * try-with-resources, which destroys the process.
 */
package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.*;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs on the GlassFish v3 stand-in, each through the agent as a JVM starts it. */
public class GlassFishV3Test {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();
  File module;

  static String bean(String kind, String greeting, String secret) {
    return "package demo; import javax.ejb.*; import javax.annotation.security.*;\n"
        + "@" + kind + "(name = \"" + kind + "\") public class " + kind + "Bean implements Hello {\n"
        + "  @EJB Counter counter;\n"
        + "  public String hello(String who) { return \"" + greeting + " \" + who + \" \" + (counter == null ? \"none\" : \"\" + counter.next()); }\n"
        + "  @" + secret + " public String secret() { return \"secret\"; }\n"
        + "  public String clear() { counter = null; return \"cleared\"; }\n}";
  }

  /**
   * The annotation text goes just before the hello method, so hello("") gives a plain interface,
   * while a WebMethod with operationName greet renames that operation as the tester page lists it.
   */
  static String hello(String annotation) {
    return "package demo; public interface Hello { " + annotation + " String hello(String who); String secret(); }";
  }

  /** A module of a stateless, a stateful and a singleton bean, each with an @EJB field and a @DenyAll method. */
  static File module(TemporaryFolder tmp, String classPath) throws Exception {
    // TemporaryFolder.newFolder fails if mod already exists, so this can run only once per
    // TemporaryFolder; each @Before gets a fresh one through its rule.
    File module = tmp.newFolder("mod");
    // Hello and Counter are written first because the beans implement Hello and inject Counter;
    // each compile call recompiles every source already in the demo folder.
    Server.compile(module, classPath, "demo.Hello", hello(""));
    Server.compile(module, classPath, "demo.Counter", "package demo; public interface Counter { int next(); }");
    // One singleton stands behind every @EJB Counter field, and n is shared, so the numbers the
    // beans print keep rising across beans and calls.
    Server.compile(module, classPath, "demo.CounterBean",
        "package demo; @javax.ejb.Singleton public class CounterBean implements Counter { int n; public int next() { return ++n; } }");
    for (String kind : new String[] { "Stateless", "Stateful", "Singleton" })
      Server.compile(module, classPath, "demo." + kind + "Bean", bean(kind, "Hello", "DenyAll"));
    return module;
  }

  @Before
  public void module() throws Exception {
    module = module(tmp, Server.V3);
  }

  static final String NEW_BEAN = "package demo; @javax.ejb.Stateless public class NewBean implements Hello {"
      + " public String hello(String w) { return \"new \" + w; } public String secret() { return \"\"; } }";

  /**
   * Starts the server with the agent; j2 also starts a server without the agent by passing no Java
   * options.
   */
  Server start() throws Exception {
    return new Server(Server.V3, "com.sun.enterprise.glassfish.bootstrap.ASMain", module, Server.AGENT);
  }

  @Test
  public void j1PluginIsEnabledForTheSystemLoaderOfAGlassFishJvmOnly() throws Exception {
    try (Server server = start()) {
      assertTrue(server.log.toString().contains("Plugin glassfish_plugin enabled: GlassFish EJB Plugin"));
      // Counts occurrences of the marker: split gives one more piece than there are separators,
      // and because the log ends with a newline, no trailing empty piece is dropped. These lines
      // come from Agent.addIntegrationProcessor, which logs them only because Server passes
      // -Dagent.log=true.
      assertEquals(24, server.log.toString().split("Registered ").length - 1);
      assertTrue(server.log.toString().contains("Watching 'demo.StatelessBean' for changes"));
    }
    // Outside the launched JVM, checkDependencies is expected to return false both for a plain
    // loader over the V3 jar and for this test JVM's system loader.
    GlassFishPlugin plugin = new GlassFishPlugin();
    ClassLoader v3 = new URLClassLoader(new URL[] { new File(Server.V3).toURI().toURL() });
    assertFalse(plugin.checkDependencies(v3, null));
    assertFalse(plugin.checkDependencies(ClassLoader.getSystemClassLoader(), null));
    byte[] unfit = getClass().getResourceAsStream("Server.class").readAllBytes();
    // Feeds in the bytes of Server.class, which is not a container class, and expects null, which
    // the agent's transform passes back as leaving the class unchanged.
    assertNull(new org.zeroturnaround.jrebel.glassfish.ejb.container.BaseContainerCBP().process(v3, "Server", unfit));
  }

  @Test
  public void j2ContainerFollowsItsChangedBeanClass() throws Exception {
    try (Server server = start()) {
      assertEquals("=> Hello Bob 1", server.call("Stateless hello Bob"));
      // After clear the counter field is null; the checks below look only at the new greeting and
      // at the log, not at the counter value.
      assertEquals("=> cleared", server.call("Stateless clear"));
      Server.compile(module, Server.V3, "demo.StatelessBean", bean("Stateless", "Hi", "DenyAll"));
      assertTrue(server.call("Stateless hello Ann").startsWith("=> Hi Ann"));
      assertTrue(server.log.toString().contains("Reinitializing container"));
    }
    // The first server is closed by now; this one runs the same changed module without
    // Server.AGENT.
    try (Server server = new Server(Server.V3, "com.sun.enterprise.glassfish.bootstrap.ASMain", module)) {
      assertTrue(server.call("Stateless clear").startsWith("! javax.ejb.EJBAccessException"));
    }
  }

  @Test
  public void j3LiveBeansAreReinjectedAfterAClassEvent() throws Exception {
    try (Server server = start()) {
      for (String kind : new String[] { "Stateless", "Stateful", "Singleton" }) {
        // Each kind is first brought to counter == null, so its answer ends with none; after its
        // class is recompiled, the next answer must end with digits, which shows the field was set
        // again.
        server.call(kind + " clear");
        assertTrue(server.call(kind + " hello Bob").endsWith("none"));
        Server.compile(module, Server.V3, "demo." + kind + "Bean", bean(kind, "Hey", "DenyAll"));
        assertTrue(server.call(kind + " hello Bob").matches("=> Hey Bob \\d+"));
      }
    }
  }

  @Test
  public void j4AnnotationsAreReadAgain() throws Exception {
    try (Server server = start()) {
      // Checks both directions: going from DenyAll to PermitAll must open secret, and going back
      // to DenyAll must close it again, so permissions from the old annotation must not remain.
      assertTrue(server.call("Stateful secret").startsWith("! javax.ejb.EJBAccessException"));
      Server.compile(module, Server.V3, "demo.StatefulBean", bean("Stateful", "Hello", "PermitAll"));
      assertEquals("=> secret", server.call("Stateful secret"));
      Server.compile(module, Server.V3, "demo.StatefulBean", bean("Stateful", "Hello", "DenyAll"));
      assertTrue(server.call("Stateful secret").startsWith("! javax.ejb.EJBAccessException"));
    }
  }

  @Test
  public void j5NewEjbGetsAContainerAndThePolicy() throws Exception {
    try (Server server = start()) {
      Server.compile(module, Server.V3, "demo.NewBean", NEW_BEAN);
      // Compiling NewBean alone does not make it callable; NewBean answers only after
      // StatelessBean changes and is called.
      assertTrue(server.call("NewBean hello x").startsWith("! java.lang.IllegalArgumentException: no EJB named NewBean"));
      Server.compile(module, Server.V3, "demo.StatelessBean", bean("Stateless", "Hi", "DenyAll"));
      server.call("Stateless hello Bob");
      assertEquals("=> new x", server.call("NewBean hello x"));
      // Exactly one container is added for the new class, even though a call to it failed before.
      assertEquals(1, server.log.toString().split("Adding container for class").length - 1);
    }
  }

  @Test
  public void j6RebelXmlMappedDirectoryIsScanned() throws Exception {
    // A class folder outside the module holds OtherBean; it is also put on the server's class
    // path, and rebel.xml maps it as a plain dir entry.
    File mapped = tmp.newFolder("mapped");
    Server.compile(mapped, Server.V3, "other.OtherBean",
        "package other; @javax.ejb.Stateless public class OtherBean implements Runnable { public void run() {} }");
    Files.writeString(module.toPath().resolve("rebel.xml"), "<application><classpath><dir name=\"" + mapped
        + "\"/><dir name=\"" + tmp.getRoot() + "\"><include name=\"x/**\"/></dir></classpath></application>");
    try (Server server = new Server(Server.V3 + File.pathSeparator + mapped, "com.sun.enterprise.glassfish.bootstrap.ASMain", module, Server.AGENT)) {
      // run is void, so the answer prints null.
      assertEquals("=> null", server.call("OtherBean run"));
      assertTrue(server.log.toString().contains("Mapping with pattern is not supported yet here!"));
    }
  }
}
