/*
 * Rewrites GlassFish's AbstractLoader with Javassist so it can later add containers for EJBs that
 * appear after deployment. process first gives EJBSecurityManager and EjbBundleDescriptor empty
 * stub methods, so the injected source that calls them compiles. It then adds a __containers list,
 * which loadEjbs fills with every container it creates, and generates jrReinitialize, which reads
 * and extends that list. __containers is assigned only at the start of loadEjbs. A jrReinitialize
 * call before any loadEjbs therefore hits a null list, and that error is rethrown as a
 * RuntimeException.
 */
package org.zeroturnaround.jrebel.glassfish.ejb.container;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * <h4>Refreshing EJB Containers and their descriptors</h4>
 * 
 * Patches AbstractLoader.loadEjbs() to record every container it creates and, at the end,
 * to pass the loader to each EjbBundleDescriptor via jrSetApplication(this).
 * 
 * Adds jrReinitialize(), which creates containers for EJB descriptors that have no recorded
 * container yet and reinitializes the security policy of every EJB bundle.
 */
public class AbstractLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * Works on the shared ClassPool's CtClass objects for the two classes, not on loaded classes, so
   * the added methods are visible when this processor compiles its own source strings.
   */
  private void prepareDependencies(ClassPool cp, ClassLoader cl) throws Exception {
    // Add an empty jrReinitialize() method to EJBSecurityManager
    CtClass esmClass = cp.get("com.sun.enterprise.security.application.EJBSecurityManager");
    // An empty body makes the jrReinitialize call on each container's security manager compile.
    // Without it, adding jrReinitialize to AbstractLoader fails with a compile error.
    esmClass.addMethod(CtNewMethod.make("public void jrReinitialize() {}", esmClass));

    // Add an empty jrSetApplication( Object ) method to EjbBundleDescriptor.
    // This is called by AbstractLoader.loadEjbs() - see below.
    CtClass ebdClass = cp.get("com.sun.enterprise.deployment.EjbBundleDescriptor");
    // Lets the code appended to loadEjbs call jrSetApplication(this) on every bundle descriptor.
    // The body added here does nothing.
    ebdClass.addMethod(CtNewMethod.make("public void jrSetApplication(Object application) {}", ebdClass));
  }

  /**
   * The generated jrReinitialize collects the EJB class names of the recorded containers. It
   * creates a container only for descriptors whose class name is missing from that set and whose
   * unique id the registry reports as unique. For example, with containers for A and B and
   * descriptors A, B and C, only C gets a container. Two descriptors that share a class name also
   * count as covered. A failure on one descriptor is logged and the loop goes on. Afterwards each
   * bundle's policy context is reopened, its containers' security managers are reinitialized by
   * identity match, and the policy file is regenerated.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let the unqualified names in the source strings below resolve, such as List,
    // Iterator, Container, EJBSecurityManager, PolicyConfigurationFactory and Logger. If one is
    // missing, compilation fails with CannotCompileException.
    cp.importPackage("java.util");
    cp.importPackage("javax.security.jacc");
    cp.importPackage("com.sun.ejb");
    cp.importPackage("com.sun.ejb.containers");
    cp.importPackage("com.sun.enterprise");
    cp.importPackage("com.sun.enterprise.deployment");
    cp.importPackage("com.sun.enterprise.security");
    cp.importPackage("com.sun.enterprise.security.application");
    cp.importPackage("com.sun.enterprise.server.event");
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // Must run before the insertAfter and addMethod calls, since both compile calls to the stub
    // methods it adds.
    prepareDependencies(cp, cl);

    // List used to store containers.
    ctClass.addField(CtField.make("private List __containers;", ctClass));

    // The original loadEjbs() method
    CtMethod loadEjbs = ctClass.getDeclaredMethod("loadEjbs");
    // Initialize the containers list at the beginning.
    loadEjbs.insertBefore("{__containers = new ArrayList();}");

    // Add every created container to the list.
    loadEjbs.instrument(new ExprEditor() {
      // Called for every method call expression inside loadEjbs. Calls are matched by name only,
      // so any callee named createContainer is wrapped, whatever class declares it.
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createContainer".equals(m.getMethodName())) {
          // $proceed($$) makes the original call with its arguments and $_ holds its result. The
          // container is added to the list only after the call returns, so a createContainer that
          // throws records nothing.
          m.replace("{$_ = $proceed($$); __containers.add($_);}");
        }
      }
    });

    // Make EjbBundleDescriptors call jrSetApplication( this )
    loadEjbs
        .insertAfter("{for (Iterator i = application.getEjbBundleDescriptors().iterator(); i.hasNext();) {((EjbBundleDescriptor) i.next()).jrSetApplication(this);}}");

    // Creates containers for descriptors added since loadEjbs() and reinitializes each bundle's security policy
    ctClass
        .addMethod(CtNewMethod
            .make("public void jrReinitialize() {"
                + "Logger log = LoggerFactory.getInstance().productPrefix( \"GlassFish-AbstractLoader\" );\n"
                + "log.log( \"Refreshing EJB deployments\" );\n"
                + "Vector ejbs = application.getEjbDescriptors();\n"
                + "try {\n"
                + "   Set classNames = new HashSet();\n"
                + "   for( Iterator i = __containers.iterator(); i.hasNext(); ) {\n"
                + "        classNames.add( ((Container)i.next()).getEjbDescriptor().getEjbClassName() );\n"
                + "   }\n"
                + "   \n"
                + "    ContainerFactory cf = Switch.getSwitch().getContainerFactory();\n"
                + "   for (Iterator i = ejbs.iterator(); i.hasNext();) {\n"
                + "       EjbDescriptor desc = (EjbDescriptor) i.next();\n"
                + "       	 if (!classNames.contains( desc.getEjbClassName() )) {\n"
                + "            if (registry.isUnique(desc.getUniqueId())) {\n"
                + "            	 try {\n"
                + "                     log.log( \"Adding EJB container for: \" + desc.getEjbClassName() );\n"
                + "	                  EJBSecurityManager sm = EJBSecurityManager\n"
                + "	                     .createManager(desc, true);\n"
                + "	                  notifyEjbEvent(\n"
                + "	                     EjbContainerEvent.BEFORE_EJB_CONTAINER_LOAD, desc);\n"
                + "	                  Container c = cf.createContainer(desc, ejbClassLoader,\n"
                + "	                     sm, dynamicConfigContext);\n"
                + "	                  notifyEjbEvent(\n"
                + "	                     EjbContainerEvent.AFTER_EJB_CONTAINER_LOAD, desc);\n"
                + "	\n"
                + "	                  registry.addDescriptor2Container(desc, c);\n"
                + "                     __containers.add( c );\n"
                + "	                  c.doAfterApplicationDeploy();\n" + "                 } catch (Exception e) {\n"
                + "                 	  log.error( e );\n" + "                 }\n"
                + "            }\n" + "          }\n"
                + "    	 }\n"
                + "    	log.log( \"Reinitializing security policy...\" );\n"
                + "        for( Iterator i = application.getEjbBundleDescriptors().iterator(); i.hasNext(); ) {\n"
                + "             EjbBundleDescriptor desc = (EjbBundleDescriptor)i.next();\n"
                + "             String polName = EJBSecurityManager.getContextID( desc );\n"
                + "             log.log( \"Policy name: \" + polName );\n"
                + "             PolicyConfigurationFactory pcf = PolicyConfigurationFactory.getPolicyConfigurationFactory();\n"
                + "             pcf.getPolicyConfiguration(polName, false);\n"
                + "             for( Iterator j = __containers.iterator(); j.hasNext(); ) {\n"
                + "                  BaseContainer container = (BaseContainer)j.next();\n"
                + "                  if( container.getEjbDescriptor().getEjbBundleDescriptor() == desc ) {\n"
                + "                  		((EJBSecurityManager)container.getSecurityManager()).jrReinitialize();\n"
                + "                  }\n"
                + "             }\n"
                + "             SecurityUtil.generatePolicyFile( polName );\n"
                + "         }\n"
                + " 	} catch( Throwable t ) {\n"
                + "     throw new RuntimeException( \"EJB Container re-initialization error\", t );\n"
                + " }\n" + "}", ctClass));
  }
}
