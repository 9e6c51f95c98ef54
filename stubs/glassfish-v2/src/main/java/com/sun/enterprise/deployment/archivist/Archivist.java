// Stand-in for GlassFish v2's archivist: reads a module's EJBs from its annotations, or from the
// deployment descriptors that deployment wrote into the application's generated XML directory.
package com.sun.enterprise.deployment.archivist;

import com.sun.enterprise.deployment.*;
import com.sun.enterprise.deployment.deploy.shared.AbstractArchive;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.stream.Stream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.*;

public class Archivist {
  static final String EJB_JAR = "META-INF/ejb-jar.xml";
  protected ClassLoader classLoader;
  private boolean annotationProcessingRequested = true;
  private BundleDescriptor descriptor;

  public void setClassLoader(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  public void setAnnotationProcessingRequested(boolean requested) {
    annotationProcessingRequested = requested;
  }

  public BundleDescriptor open(AbstractArchive archive, BundleDescriptor bd) throws Exception {
    descriptor = bd;
    if (annotationProcessingRequested) {
      readAnnotations(archive, bd);
      return bd;
    }
    File xml = Paths.get(bd.getApplication().getGeneratedXMLDirectory(), bd.getModuleDescriptor().getArchiveUri(), EJB_JAR).toFile();
    NodeList ejbs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getElementsByTagName("ejb");
    for (int i = 0; i < ejbs.getLength(); i++) {
      Element e = (Element) ejbs.item(i);
      EjbDescriptor ejb = new EjbDescriptor(e.getAttribute("name"), e.getAttribute("type"));
      ejb.setEjbClassName(e.getAttribute("class"));
      ejb.getLocalBusinessClassNames().addAll(names(e.getAttribute("local")));
      ejb.getRemoteBusinessClassNames().addAll(names(e.getAttribute("remote")));
      NodeList methods = e.getElementsByTagName("method");
      for (int j = 0; j < methods.getLength(); j++)
        ejb.addPermissionedMethod(((Element) methods.item(j)).getAttribute("permission"), ((Element) methods.item(j)).getAttribute("name"));
      ((EjbBundleDescriptor) bd).addEjb(ejb);
    }
    return bd;
  }

  private static List<String> names(String list) {
    return list.isEmpty() ? List.of() : List.of(list.split(","));
  }

  public void readAnnotations(AbstractArchive archive, BundleDescriptor bd) throws IOException {
    processAnnotations(bd, archive);
  }

  protected Object processAnnotations(BundleDescriptor bd, AbstractArchive archive) throws IOException {
    Path dir = Paths.get(archive.getArchiveUri());
    try (Stream<Path> files = Files.walk(dir)) {
      for (Iterator<Path> i = files.iterator(); i.hasNext();) {
        String name = dir.relativize(i.next()).toString();
        if (name.endsWith(".class"))
          ((EjbBundleDescriptor) bd).processAnnotations(name.substring(0, name.length() - 6).replace(File.separatorChar, '.'), classLoader);
      }
    }
    return null;
  }

  public void writeDeploymentDescriptors(AbstractArchive out) throws IOException {
    // The file uses this stub's own <ejb> and <method> elements with attributes, not the standard
    // ejb-jar.xml schema (enterprise-beans, session, method-permission), and open reads back only
    // this format.
    StringBuilder xml = new StringBuilder("<ejb-jar>\n");
    for (EjbDescriptor ejb : ((EjbBundleDescriptor) descriptor).getEjbs()) {
      xml.append(String.format(" <ejb name=\"%s\" type=\"%s\" class=\"%s\" local=\"%s\" remote=\"%s\">\n", ejb.getName(), ejb.getType(),
          ejb.getEjbClassName(), String.join(",", ejb.getLocalBusinessClassNames()), String.join(",", ejb.getRemoteBusinessClassNames())));
      ejb.getPermissionedMethodsByPermission().forEach((permission, methods) -> methods
          .forEach(m -> xml.append(String.format("  <method name=\"%s\" permission=\"%s\"/>\n", m, permission))));
      xml.append(" </ejb>\n");
    }
    try (OutputStream os = out.putNextEntry(EJB_JAR)) {
      os.write(xml.append("</ejb-jar>\n").toString().getBytes("UTF-8"));
    }
  }
}
