// Stand-in for the kSOAP2 library's SoapObject: a request element with its properties in order.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {

	String namespace;
	String name;
	ArrayList<String[]> properties = new ArrayList<String[]>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		// Only the value's text is kept, so null goes out as "null"; kSOAP2 keeps the object
		// itself.
		properties.add(new String[] { name, String.valueOf(value) });
		return this;
	}
}
