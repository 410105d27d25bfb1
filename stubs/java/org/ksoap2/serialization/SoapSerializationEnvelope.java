/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Writes the request's SOAP 1.1 envelope and reads the reply's body. With dotNet the parameters
 * are qualified by the method's namespace, as ASP.NET services expect.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    public boolean dotNet;
    Object bodyOut;
    Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first result element's text, or null when no reply was read. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    public void write(XmlSerializer xs) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        String parameterNamespace = dotNet ? request.namespace : "";
        xs.startDocument("utf-8", null);
        xs.setPrefix("i", XSI);
        xs.setPrefix("v", ENV);
        xs.startTag(ENV, "Envelope");
        xs.startTag(ENV, "Body");
        xs.setPrefix(dotNet ? "" : "n0", request.namespace);
        xs.startTag(request.namespace, request.name);
        for (PropertyInfo property : request.properties) {
            xs.startTag(parameterNamespace, property.name);
            if (property.value == null) {
                xs.attribute(XSI, "nil", "true");
            } else {
                xs.text(property.value.toString());
            }
            xs.endTag(parameterNamespace, property.name);
        }
        xs.endTag(request.namespace, request.name);
        xs.endTag(ENV, "Body");
        xs.endTag(ENV, "Envelope");
        xs.endDocument();
    }

    public void parse(XmlPullParser xp) throws IOException, XmlPullParserException {
        xp.nextTag();
        xp.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (xp.next() != XmlPullParser.START_TAG || !"Body".equals(xp.getName())) {
            if (xp.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No SOAP Body in the reply");
            }
        }
        if (xp.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if ("Fault".equals(xp.getName())) {
            String code = null, text = null;
            // Keeps only faultcode and faultstring; the ksoap2 client's SoapFault also reads
            // faultactor and detail.
            while (xp.nextTag() == XmlPullParser.START_TAG) {
                String name = xp.getName();
                String value = xp.nextText();
                if ("faultcode".equals(name)) {
                    code = value;
                } else if ("faultstring".equals(name)) {
                    text = value;
                }
            }
            bodyIn = new SoapFault(code, text);
        } else if (xp.nextTag() == XmlPullParser.START_TAG) {
            bodyIn = new SoapPrimitive(xp.nextText());
        }
    }
}
