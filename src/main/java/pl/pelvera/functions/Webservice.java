/*
 * Wraps a single SOAP operation call: the constructor names the operation, addProperty fills in
 * its parameters, and call sends the request and returns the reply as text. Add every parameter
 * before calling call, because the request object is built once in the constructor and sent as it
 * stands. Transport and XML parse failures come back as ERROR_RESULT instead of as exceptions.
 */
package pl.pelvera.functions;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

public class Webservice {
	
	public static final String NAMESPACE_LOCAL = "http://www.test-server.example/webservice";
	public static final String URL_LOCAL = "http://www.test-server.example/webservice/services.ews";
	
	public static final String NAMESPACE = "http://www.app-server.example/webservice";
	public static final String URL = "https://www.app-server.example/webservice/services.ews";
	
	/**
	 * Sentinel that call returns on failure, so callers compare against it before parsing the
	 * reply.
	 */
	public static final String ERROR_RESULT = "call_error";
	
	private SoapObject request = null;

	private String methodName = "";
	
	public Webservice(String method){
		methodName = method;
		
		// The request element always uses NAMESPACE, whichever URL call later sends it to.
		request = new SoapObject(NAMESPACE, method);
	}
	
	/**
	 * Dodaje parametr do żądania (SOAP action)
	 * @param name Nazwa parametru
	 * @param value Wartość
	 */
	public void addProperty(String name, Object value){
		request.addProperty(name, value);
	}
	
	public String call(){
	
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER10);
		
		envelope.dotNet = false;
		envelope.setOutputSoapObject(request);
		
		// The address can be pointed elsewhere (e.g. a local stand-in) with -Dwebservice.url.
		String url = System.getProperty("webservice.url", URL);
		
		HttpTransportSE androidHttpTransport = new HttpTransportSE(url); 
		androidHttpTransport.debug = false;
    	
        try {
			// The SOAPAction is the namespace, a slash and the method name, and it does not change
			// when the URL is overridden.
			androidHttpTransport.call(NAMESPACE+"/"+methodName, envelope);
		
	        SoapPrimitive res = (SoapPrimitive)envelope.getResponse();
		
	        return res.toString();
		
        } catch (IOException e) {
        	
        	 e.printStackTrace();
        	 return ERROR_RESULT;
		
        } catch (XmlPullParserException e) {
        	
			e.printStackTrace();
			return ERROR_RESULT;
			
		}
	
	}

}
