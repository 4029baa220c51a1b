/*
 * Stand-in for kSOAP2-android's org.ksoap2.transport.HttpTransportSE: a SOAP 1.1 client over
 * HttpURLConnection. It writes the envelope of the request SoapObject, POSTs it with the
 * SOAPAction header, and reads the response body back into SoapObjects.
 */
package org.ksoap2.transport;

import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope)
            throws HttpResponseException, IOException, XmlPullParserException {
        byte[] request = writeEnvelope((SoapObject) envelope.bodyOut);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
        try {
            OutputStream os = connection.getOutputStream();
            os.write(request);
            os.close();

            int status = connection.getResponseCode();
            InputStream is = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = is == null ? new byte[0] : readAll(is);
            // A SOAP 1.1 fault comes with status 500: it is read as a fault, not as a bad status
            boolean isXml = String.valueOf(connection.getContentType()).contains("xml");
            if (status >= 300 && !(status == 500 && isXml))
                throw new HttpResponseException("HTTP request failed, HTTP status: " + status);
            envelope.bodyIn = readBody(body);
        }
        finally {
            connection.disconnect();
        }
    }

    private static byte[] writeEnvelope(SoapObject request) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        XmlSerializer xs = Xml.newSerializer();
        xs.setOutput(out, "UTF-8");
        xs.startDocument("UTF-8", null);
        xs.setPrefix("soap", SoapEnvelope.ENV);
        xs.startTag(SoapEnvelope.ENV, "Envelope");
        xs.startTag(SoapEnvelope.ENV, "Body");
        writeObject(xs, request);
        xs.endTag(SoapEnvelope.ENV, "Body");
        xs.endTag(SoapEnvelope.ENV, "Envelope");
        xs.endDocument();
        return out.toByteArray();
    }

    /**
     * Properties get no xsi:type attributes, and envelope.dotNet is never read, whereas kSOAP2
     * writes type attributes by default and lets dotNet change how namespaces are written.
     */
    private static void writeObject(XmlSerializer xs, SoapObject object) throws IOException {
        xs.setPrefix("", object.getNamespace());
        xs.startTag(object.getNamespace(), object.getName());
        for (int i = 0; i < object.getPropertyCount(); i++) {
            Object value = object.getProperty(i);
            if (value instanceof SoapObject) {
                writeObject(xs, (SoapObject) value);
            } else {
                xs.startTag(object.getNamespace(), object.getPropertyName(i));
                if (value != null)
                    xs.text(value.toString());
                xs.endTag(object.getNamespace(), object.getPropertyName(i));
            }
        }
        xs.endTag(object.getNamespace(), object.getName());
    }

    /** The first element inside soap:Body, as a SoapObject, or a SoapFault when it is a fault. */
    private static Object readBody(byte[] body) throws XmlPullParserException, IOException {
        XmlPullParser xp = Xml.newPullParser();
        xp.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        xp.setInput(new ByteArrayInputStream(body), null);
        while (xp.next() != XmlPullParser.END_DOCUMENT) {
            if (xp.getEventType() == XmlPullParser.START_TAG && "Body".equals(xp.getName())
                    && SoapEnvelope.ENV.equals(xp.getNamespace())) {
                xp.nextTag();
                Object element = readElement(xp);
                if (element instanceof SoapObject && "Fault".equals(((SoapObject) element).getName())) {
                    SoapObject fault = (SoapObject) element;
                    // Only faultcode and faultstring survive, joined into the exception message,
                    // whereas kSOAP2's SoapFault keeps them as fields alongside faultactor and the
                    // detail element.
                    return new SoapFault(fault.getPrimitivePropertyAsString("faultcode"),
                            fault.getPrimitivePropertyAsString("faultstring"));
                }
                return element;
            }
        }
        throw new XmlPullParserException("No SOAP body in the response");
    }

    /** Reads the element at the parser: text when it has no child elements, else a SoapObject. */
    private static Object readElement(XmlPullParser xp) throws XmlPullParserException, IOException {
        SoapObject object = new SoapObject(xp.getNamespace(), xp.getName());
        StringBuilder text = new StringBuilder();
        boolean hasChildren = false;
        while (xp.next() != XmlPullParser.END_TAG) {
            if (xp.getEventType() == XmlPullParser.START_TAG) {
                String childName = xp.getName();
                object.addProperty(childName, readElement(xp));
                hasChildren = true;
            } else if (xp.getEventType() == XmlPullParser.TEXT) {
                text.append(xp.getText());
            }
        }
        // A leaf becomes a plain String and all attributes are dropped, whereas kSOAP2 returns a
        // SoapPrimitive for a leaf and keeps attributes on its objects.
        return hasChildren ? object : text.toString();
    }

    private static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = is.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        is.close();
        return out.toByteArray();
    }
}
