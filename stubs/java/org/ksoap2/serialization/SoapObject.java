/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/** The method element of a request, with its parameters in order. */
public class SoapObject {
    final String namespace;
    final String name;
    final List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(PropertyInfo property) {
        properties.add(property);
        return this;
    }
}
