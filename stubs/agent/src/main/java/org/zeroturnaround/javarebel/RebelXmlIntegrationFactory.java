// Stand-in for the agent SDK: reads the class path entries of a rebel.xml at a directory's or jar's root.
package org.zeroturnaround.javarebel;

import java.io.*;
import java.util.*;
import java.util.zip.ZipFile;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class RebelXmlIntegrationFactory {
  public static RebelXmlIntegrationFactory getInstance() {
    return new RebelXmlIntegrationFactory();
  }

  public RebelSource[] getRebelClassPathSources(File root) {
    try {
      Document doc;
      if (root.isDirectory()) {
        File xml = new File(root, "rebel.xml");
        if (!xml.isFile())
          return null;
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml);
      } else {
        try (ZipFile zip = new ZipFile(root)) {
          if (zip.getEntry("rebel.xml") == null)
            return null;
          doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(zip.getInputStream(zip.getEntry("rebel.xml")));
        }
      }
      List<RebelSource> sources = new ArrayList<>();
      NodeList classpaths = doc.getElementsByTagName("classpath");
      for (int i = 0; i < classpaths.getLength(); i++) {
        for (Node n = classpaths.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
          // Only dir and jar children become sources in this stub, and their names are used as
          // written. A rebel.xml for JRebel can also hold dirset and jarset entries and ${...}
          // placeholders in names.
          if (n instanceof Element && ("dir".equals(n.getNodeName()) || "jar".equals(n.getNodeName()))) {
            Element e = (Element) n;
            boolean patterns = e.getElementsByTagName("include").getLength() + e.getElementsByTagName("exclude").getLength() > 0;
            sources.add(new RebelSource(new File(e.getAttribute("name")), "dir".equals(n.getNodeName()), patterns));
          }
        }
      }
      return sources.toArray(new RebelSource[0]);
    } catch (Exception e) {
      LoggerFactory.getInstance().errorEcho(e);
      return null;
    }
  }
}
