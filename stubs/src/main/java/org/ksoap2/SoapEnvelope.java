/*
 * Stand-in for kSOAP2-android's org.ksoap2.SoapEnvelope (no registry serves kSOAP2-android):
 * a SOAP 1.1 envelope holding the request to send and the body that came back.
 */
package org.ksoap2;

import org.ksoap2.serialization.SoapObject;

public class SoapEnvelope {

    public static final int VER11 = 110;
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public boolean dotNet;
    /** The request written by the transport. */
    public Object bodyOut;
    /** The first element of the response body, or the fault. */
    public Object bodyIn;

    /** Only SOAP 1.1 is written. */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /** The method's result: the first child of the response element. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault)
            throw (SoapFault) bodyIn;
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.getPropertyCount() == 0 ? null : response.getProperty(0);
    }
}
