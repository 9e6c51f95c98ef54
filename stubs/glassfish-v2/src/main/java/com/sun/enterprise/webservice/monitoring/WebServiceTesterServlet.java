// Stand-in for GlassFish v2's web service tester: builds an endpoint's test page from its
// interface, keeping the operations it derived per endpoint interface.
package com.sun.enterprise.webservice.monitoring;

import java.lang.reflect.Method;
import java.util.*;
import javax.jws.WebMethod;

public class WebServiceTesterServlet {
  private final Map<Class, List<String>> endpointOperations = new Hashtable<>();

  public String getTestPage(Class endpointInterface) {
    List<String> operations = endpointOperations.get(endpointInterface);
    if (operations == null) {
      operations = new ArrayList<>();
      for (Method m : endpointInterface.getMethods()) {
        WebMethod wm = m.getAnnotation(WebMethod.class);
        operations.add(wm != null && !wm.operationName().isEmpty() ? wm.operationName() : m.getName());
      }
      Collections.sort(operations);
      endpointOperations.put(endpointInterface, operations);
    }
    return endpointInterface.getName() + " Web Service Tester: " + operations;
  }
}
