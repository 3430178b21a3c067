// Stand-in for ksoap2 (not served by any registry): only the members LoginActivity calls.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Posts the envelope over HTTP and parses the answer's body into SoapObjects.
 */
public class HttpTransportSE {
    final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] peticion = escribir(envelope).getBytes(StandardCharsets.UTF_8);
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        if (envelope.version == SoapEnvelope.VER12) {
            con.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            con.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            con.setRequestProperty("SOAPAction", soapAction);
        }
        try (OutputStream os = con.getOutputStream()) {
            os.write(peticion);
        }
        // An error status is not thrown here: its body is parsed like any other, so a SOAP Fault
        // lands in bodyIn as a plain SoapObject, whereas ksoap2 turns it into a SoapFault that
        // getResponse throws.
        InputStream respuesta = con.getResponseCode() < 400 ? con.getInputStream() : con.getErrorStream();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(respuesta, "UTF-8");
            envelope.bodyIn = leerCuerpo(parser);
        } finally {
            respuesta.close();
            con.disconnect();
        }
    }

    private static String escribir(SoapEnvelope envelope) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<soap:Envelope xmlns:soap=\"").append(envelope.envelopeNamespace()).append("\"><soap:Body>");
        escribirObjeto(sb, (SoapObject) envelope.bodyOut, true);
        return sb.append("</soap:Body></soap:Envelope>").toString();
    }

    private static void escribirObjeto(StringBuilder sb, SoapObject objeto, boolean conNamespace) {
        sb.append('<').append(objeto.getName());
        if (conNamespace) {
            sb.append(" xmlns=\"").append(objeto.getNamespace()).append('"');
        }
        sb.append('>');
        for (int i = 0; i < objeto.getPropertyCount(); i++) {
            Object valor = objeto.getProperty(i);
            if (valor instanceof SoapObject) {
                escribirObjeto(sb, (SoapObject) valor, false);
            } else {
                String nombre = objeto.getPropertyName(i);
                String texto = String.valueOf(valor).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                sb.append('<').append(nombre).append('>').append(texto).append("</").append(nombre).append('>');
            }
        }
        sb.append("</").append(objeto.getName()).append('>');
    }

    /** Moves to the Body element and reads its first child, or returns null when there is none. */
    private static Object leerCuerpo(XmlPullParser parser) throws IOException, XmlPullParserException {
        boolean enBody = false;
        for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                if (enBody) {
                    return leer(parser);
                }
                enBody = parser.getName().equals("Body");
            }
        }
        return null;
    }

    /** An element with children becomes a SoapObject; one with only text, its String. */
    private static Object leer(XmlPullParser parser) throws IOException, XmlPullParserException {
        SoapObject objeto = new SoapObject(parser.getNamespace(), parser.getName());
        StringBuilder texto = new StringBuilder();
        for (int ev = parser.next(); ev != XmlPullParser.END_TAG; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String nombre = parser.getName();
                objeto.addProperty(nombre, leer(parser));
            } else if (ev == XmlPullParser.TEXT) {
                texto.append(parser.getText());
            }
        }
        // A text-only element comes back as a plain String in this stub, where ksoap2 gives a
        // SoapPrimitive.
        return objeto.getPropertyCount() == 0 ? texto.toString() : objeto;
    }
}
