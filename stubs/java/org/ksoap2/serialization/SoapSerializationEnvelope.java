// Stand-in for the kSOAP2 library's SoapSerializationEnvelope: writes the SOAP 1.1 request and
// reads the answer's result text.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SoapSerializationEnvelope {

	public boolean dotNet;

	private SoapObject bodyOut;
	private SoapPrimitive response;

	/**
	 * version and dotNet are ignored and a SOAP 1.1 envelope is always written, unlike kSOAP2,
	 * which follows both.
	 */
	public SoapSerializationEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = (SoapObject)soapObject;
	}

	public Object getResponse() {
		return response;
	}

	/** The request as an envelope document, properties as child elements holding their text. */
	public String write() {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<v:Envelope xmlns:v=\"http://schemas.xmlsoap.org/soap/envelope/\"><v:Body>");
		xml.append("<n0:").append(bodyOut.name).append(" xmlns:n0=\"").append(escape(bodyOut.namespace)).append("\">");
		for (String[] property : bodyOut.properties) {
			xml.append('<').append(property[0]).append('>').append(escape(property[1]))
					.append("</").append(property[0]).append('>');
		}
		xml.append("</n0:").append(bodyOut.name).append("></v:Body></v:Envelope>");
		return xml.toString();
	}

	/** Takes the text of the first element inside the Body's response element as the result. */
	public void read(XmlPullParser parser) throws XmlPullParserException, IOException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			// Envelope, Body, response element, result element
			if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == 4) {
				response = new SoapPrimitive(parser.nextText());
				return;
			}
		}
		throw new XmlPullParserException("No result in the answer");
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
