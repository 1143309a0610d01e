// Stand-in for the part of ksoap2-android that the player calls (no registry here serves ksoap2).
package org.ksoap2.serialization;

import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * A SOAP 1.1 envelope whose body is a SoapObject: written with typed parameters, read back into a
 * SoapObject or a SoapFault.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /** The first child of the reply: a String for a leaf, else a SoapObject. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject body = (SoapObject) bodyIn;
        // With more than one child, ksoap2 returns all of them in a Vector, but this stub returns
        // only the first.
        return body == null || body.properties.isEmpty() ? null : body.properties.get(0).value;
    }

    public String write() throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        XmlSerializer out = Xml.newSerializer();
        StringWriter text = new StringWriter();
        out.setOutput(text);
        out.startDocument("UTF-8", null);
        out.setPrefix("soap", ENV);
        out.setPrefix("xsi", XSI);
        out.setPrefix("xsd", XSD);
        out.startTag(ENV, "Envelope");
        out.startTag(ENV, "Body");
        out.startTag(request.namespace, request.name);
        for (PropertyInfo property : request.properties) {
            out.startTag("", property.name);
            if (property.value instanceof byte[]) {
                if (!base64) {
                    throw new IOException("No marshal registered for byte arrays");
                }
                out.attribute(XSI, "type", "xsd:base64Binary");
                out.text(Base64.encodeToString((byte[]) property.value, Base64.NO_WRAP));
            } else if (property.value != null) {
                // Any non-null value other than an Integer or a byte array is written as
                // xsd:string here, while ksoap2 maps Long and Boolean to xsd:long and xsd:boolean.
                out.attribute(XSI, "type", property.value instanceof Integer ? "xsd:int" : "xsd:string");
                out.text(String.valueOf(property.value));
            }
            out.endTag("", property.name);
        }
        out.endTag(request.namespace, request.name);
        out.endTag(ENV, "Body");
        out.endTag(ENV, "Envelope");
        out.endDocument();
        return text.toString();
    }

    public void parse(InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        while (!(parser.next() == XmlPullParser.START_TAG && parser.getName().equals("Body"))) {
            if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("No SOAP Body in the reply");
            }
        }
        parser.nextTag();
        String namespace = parser.getNamespace();
        String name = parser.getName();
        Object body = read(parser);
        SoapObject element = body instanceof SoapObject ? (SoapObject) body : new SoapObject(namespace, name);
        bodyIn = name.equals("Fault") ? new SoapFault(value(element, "faultcode"), value(element, "faultstring")) : element;
    }

    private static String value(SoapObject object, String name) {
        for (PropertyInfo property : object.properties) {
            if (property.name.equals(name)) {
                return String.valueOf(property.value);
            }
        }
        return null;
    }

    /** Reads the element at the parser: a SoapObject when it has child elements, else its text. */
    private static Object read(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        String namespace = parser.getNamespace();
        String name = parser.getName();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.START_TAG) {
                object = object == null ? new SoapObject(namespace, name) : object;
                String child = parser.getName();
                object.addProperty(child, read(parser));
            }
        }
        // This stub returns a leaf as a plain String, where ksoap2 gives a SoapPrimitive.
        return object != null ? object : text.toString();
    }
}
