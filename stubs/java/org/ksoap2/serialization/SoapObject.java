// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a SOAP body: a request with its parameters, or a parsed reply with its children.
 * A child without child elements of its own holds its text as a String.
 */
public class SoapObject {
    public final String namespace;
    public final String name;
    public final List<PropertyInfo> properties = new ArrayList<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.setName(name);
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.add(info);
        return this;
    }

    public String getPropertyAsString(String name) {
        for (PropertyInfo info : properties) {
            if (info.name.equals(name)) {
                return String.valueOf(info.value);
            }
        }
        throw new RuntimeException("illegal property: " + name);
    }
}
