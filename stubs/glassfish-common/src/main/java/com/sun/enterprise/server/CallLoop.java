// Stand-in launchers' call loop: reads "<ejb-name> <method> [string args...]" lines and calls the
// deployed bean through its container; a line whose first word names a launcher's command runs it.
package com.sun.enterprise.server;

import com.sun.ejb.containers.BaseContainer;
import java.io.*;
import java.lang.reflect.Method;
import java.util.*;

public class CallLoop {
  public interface Command {
    Object run(String[] args) throws Exception;
  }

  public static void run(InputStream in, Map<String, Command> commands) throws IOException {
    BufferedReader reader = new BufferedReader(new InputStreamReader(in));
    for (String line; (line = reader.readLine()) != null;) {
      String[] words = line.trim().split("\\s+");
      if (words.length < 2)
        continue;
      try {
        Command command = commands.get(words[0]);
        String[] rest = Arrays.copyOfRange(words, command != null ? 1 : 2, words.length);
        System.out.println("=> " + (command != null ? command.run(rest) : call(words[0], words[1], rest)));
      } catch (Throwable t) {
        System.out.println("! " + t);
      }
    }
  }

  static Object call(String ejbName, String methodName, Object[] args) throws Throwable {
    for (BaseContainer container : new ArrayList<>(BaseContainer.deployed)) {
      if (!container.getEjbDescriptor().getName().equals(ejbName))
        continue;
      for (Method m : container.getCallableMethods())
        if (m.getName().equals(methodName) && m.getParameterCount() == args.length)
          return container.invoke(m, args);
      throw new NoSuchMethodException(ejbName + "." + methodName + " with " + args.length + " arguments");
    }
    throw new IllegalArgumentException("no EJB named " + ejbName);
  }
}
