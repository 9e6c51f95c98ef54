/*
 * Drives one server process over its standard streams. The constructor runs java with the given
 * options, class path, launcher and module path, then blocks until a line starting with Deployed
 * appears; call writes one command line and blocks until an answer line appears. Every line read,
 * with stderr merged in, is appended to log, which tests search afterwards. compile is static and
 * needs no process.
 */
package org.zeroturnaround.jrebel.glassfish;

import static org.junit.Assert.assertEquals;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.tools.ToolProvider;

/** Compiles an EJB module, starts a GlassFish stand-in on it, with the agent and this plug-in, and calls its beans. */
class Server implements Closeable {
  /**
   * The agent's argument is a class directory, so premain reads the plug-in class name from
   * target/classes/META-INF/MANIFEST.MF; both paths are relative to the working directory.
   */
  static final String AGENT = "-javaagent:../stubs/agent/target/agent.jar=target/classes";
  static final String V3 = "../stubs/glassfish-v3/target/glassfish-v3.jar";
  final StringBuilder log = new StringBuilder();
  private final Process process;
  private final BufferedReader out;
  private final Writer in;

  Server(String classPath, String launcher, File module, String... javaOptions) throws IOException {
    // agent.log=true makes Logger.log and trace print, and the Registered lines that tests count
    // depend on it.
    List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Dagent.log=true"));
    command.addAll(List.of(javaOptions));
    command.addAll(List.of("-cp", classPath, launcher, module.getPath()));
    // Logger writes to System.err, so merging stderr into stdout is what lets readUntil see the
    // agent's lines.
    process = new ProcessBuilder(command).redirectErrorStream(true).start();
    out = new BufferedReader(new InputStreamReader(process.getInputStream()));
    in = new OutputStreamWriter(process.getOutputStream());
    readUntil("Deployed");
  }

  /** Writes a Java source file, and compiles the module's sources into it. */
  static void compile(File module, String classPath, String className, String source) throws IOException {
    // Sources go beside the module, not into it: for module tmp/mod and demo.Hello, this path is
    // tmp/src/demo/Hello.java.
    Path file = module.toPath().resolve("../src/" + className.replace('.', '/') + ".java");
    Files.createDirectories(file.getParent());
    Files.writeString(file, source);
    List<String> args = new ArrayList<>(List.of("-cp", classPath + File.pathSeparator + module, "-d", module.getPath()));
    // Compiles every .java file under the class's package folder, so changing one bean also
    // recompiles its neighbours; the module is on the class path for classes of other packages.
    Files.walk(file.getParent()).filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
  }

  /** Sends "<ejb-name> <method> [args]" and returns the answer line. */
  String call(String line) throws IOException {
    in.write(line + "\n");
    in.flush();
    // Answer lines start with => for a result or ! for a thrown exception; other lines are logged
    // and skipped.
    return readUntil("=> ", "! ");
  }

  private String readUntil(String... starts) throws IOException {
    for (String line; (line = out.readLine()) != null;) {
      log.append(line).append('\n');
      for (String start : starts)
        if (line.startsWith(start))
          return line;
    }
    // Reached when the process closes its output before printing a matching line, for instance
    // when it exits.
    throw new EOFException("server ended:\n" + log);
  }

  public void close() {
    // Sends the kill request and returns without waiting for the process to end.
    process.destroy();
  }
}
