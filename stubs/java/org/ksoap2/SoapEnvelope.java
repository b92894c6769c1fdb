// Stand-in for the kSOAP2 library's SoapEnvelope: only the SOAP version constant the app uses.
package org.ksoap2;

public class SoapEnvelope {

	public static final int VER10 = 100;
}
