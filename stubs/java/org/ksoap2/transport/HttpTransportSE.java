/*
 * Stand-in for the ksoap2 SOAP client (see org.ksoap2.SoapEnvelope).
 */
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/** POSTs a SOAP 1.1 request over HTTP and reads the reply into the envelope. */
public class HttpTransportSE {
    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapSerializationEnvelope envelope)
            throws IOException, XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer xs = factory.newSerializer();
        xs.setOutput(request, "utf-8");
        envelope.write(xs);

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("SOAPAction", soapAction);
        connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        OutputStream out = connection.getOutputStream();
        out.write(request.toByteArray());
        out.close();
        // A fault comes back with status 500; any other error status fails the call.
        InputStream in = connection.getResponseCode() == 500
                ? connection.getErrorStream() : connection.getInputStream();
        try {
            XmlPullParser xp = factory.newPullParser();
            xp.setInput(in, null);
            envelope.parse(xp);
        } finally {
            in.close();
        }
    }
}
