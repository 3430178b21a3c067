// Stand-in for the XmlToJson library (not served by any registry): only the members the app calls.
package fr.arnaudguyon.xmltojsonlib;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Turns XML into JSON: each element is keyed by its name as written (prefix included); an element
 * with only text becomes its trimmed text; attributes become keys; repeated elements become an
 * array; text beside children or attributes goes under "content".
 */
public class XmlToJson {
    final String xml;

    XmlToJson(String xml) {
        this.xml = xml;
    }

    public static class Builder {
        final String xml;

        public Builder(String xml) {
            this.xml = xml;
        }

        public XmlToJson build() {
            return new XmlToJson(xml);
        }
    }

    /** Null when the XML cannot be read. */
    public JSONObject toJson() {
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            JSONObject raiz = new JSONObject();
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                agregar(raiz, parser.getName(), leer(parser));
            }
            return raiz;
        } catch (XmlPullParserException | IOException | JSONException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        JSONObject json = toJson();
        return json == null ? "" : json.toString();
    }

    private static Object leer(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
        JSONObject objeto = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            objeto.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }
        StringBuilder texto = new StringBuilder();
        for (int ev = parser.next(); ev != XmlPullParser.END_TAG; ev = parser.next()) {
            if (ev == XmlPullParser.START_TAG) {
                String nombre = parser.getName();
                agregar(objeto, nombre, leer(parser));
            } else if (ev == XmlPullParser.TEXT) {
                texto.append(parser.getText());
            }
        }
        String contenido = texto.toString().trim();
        if (objeto.length() == 0) {
            return contenido;
        }
        if (!contenido.isEmpty()) {
            objeto.put("content", contenido);
        }
        return objeto;
    }

    private static void agregar(JSONObject objeto, String nombre, Object valor) throws JSONException {
        Object previo = objeto.opt(nombre);
        if (previo == null) {
            objeto.put(nombre, valor);
        } else if (previo instanceof JSONArray) {
            ((JSONArray) previo).put(valor);
        } else {
            objeto.put(nombre, new JSONArray().put(previo).put(valor));
        }
    }
}
