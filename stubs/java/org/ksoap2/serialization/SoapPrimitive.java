// Stand-in for the kSOAP2 library's SoapPrimitive: the text of a simple answer.
package org.ksoap2.serialization;

public class SoapPrimitive {

	private String value;

	public SoapPrimitive(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
