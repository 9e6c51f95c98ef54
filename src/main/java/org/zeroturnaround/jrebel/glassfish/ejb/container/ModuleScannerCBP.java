/*
 * Makes the module scanner also scan the class path sources that RebelXmlIntegrationFactory maps
 * to a scanned root. addScanJar and addScanDirectory are copied, with their original bodies, to
 * __addScanJar and __addScanDirectory. The originals are then rewritten to call jrScanMapped first
 * and the copy afterwards.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ModuleScannerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("java.io");

    CtMethod addScanJar = ctClass.getDeclaredMethod("addScanJar");
    // The copies must be made before the setBody calls at the end; a copy taken later would
    // contain the new body and call itself.
    ctClass.addMethod(CtNewMethod.copy(addScanJar, "__addScanJar", ctClass, null));

    CtMethod addScanDirectory = ctClass.getDeclaredMethod("addScanDirectory");
    ctClass.addMethod(CtNewMethod.copy(addScanDirectory, "__addScanDirectory", ctClass, null));

    // A null result from getRebelClassPathSources means nothing is added. Sources with patterns
    // and sources that are neither directories nor jars are only logged. Mapped paths go to the __
    // copies, not the rewritten methods, so they are not searched for mappings again.
    ctClass.addMethod(CtNewMethod.make("" +
      "public void jrScanMapped(File root) {" +
        "Logger log = LoggerFactory.getInstance().productPrefix(\"GlassFish-ModuleScanner\");" +
        "log.log(\"Scanning path: \" + $1);" +
        "RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);" +
        "if (sources != null) {" +
          "for (int i = 0; i < sources.length; i++) {" +
            "RebelSource rs = sources[i];" +
            "log.log(\"Found mapping to: \" + rs);" +
            "if (rs.hasPatterns()) {" +
              "log.log(\"Mapping with pattern is not supported yet here!\");" +
            "} else {" +
              "if (rs.isDir()) {" +
                "__addScanDirectory(rs.getFile());" +
              "} else if (rs.isJar()) {" +
                "__addScanJar(rs.getFile());" +
              "} else {" +
                "log.log(\"Mapping of unsupported type is skipped!\");" +
              "}" +
            "}" +
          "}" +
        "}" +
      "}",
      ctClass));

    // $1 is the first argument, the root passed to jrScanMapped; $$ forwards all arguments
    // unchanged to the copy.
    addScanJar.setBody("{jrScanMapped($1);__addScanJar($$);}");
    addScanDirectory.setBody("{jrScanMapped($1);__addScanDirectory($$);}");
  }
}
