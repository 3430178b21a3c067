/*
 * Parses an XML NIT lookup response on a background thread and passes the result to the invoice
 * fragment. The constructor starts an AsyncTask at once. Its doInBackground calls
 * procesarResponseNIT, which walks the XML and fills nitConsultado. onPostExecute then copies the
 * NIT and name into Carrito's static fields, calls facturaFragment.resultadoNitBuscado and
 * dismisses Mensaje.carga.
 */
package com.lormeno.poscorpo;

import android.os.AsyncTask;

import entidades.Carrito;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import parsers.NITConsultado;

import utilidades.Mensaje;

public class ConsultarNIT {

    String response;
    /**
     * If parsing fails before procesoParsing replaces this instance, onPostExecute still reports
     * this empty object.
     */
    NITConsultado nitConsultado = new NITConsultado();
    FacturaFragment facturaFragment;

    public ConsultarNIT(String response, FacturaFragment facturaFragment) {
        this.response = response;
        this.facturaFragment = facturaFragment;
        // The task starts inside the constructor, so the fragment must be ready for
        // resultadoNitBuscado before ConsultarNIT is built.
        new SegundoPlanoProcesarNIT(this.response).execute();
    }

    public void procesarResponseNIT(String respuesta) {
        System.out.println(respuesta +" --my response Myresponse");
        try {
            XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = parserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(respuesta));
            // nextTag moves to the root start tag, skipping the prolog and whitespace; text before
            // it throws, which leaves nitConsultado unchanged.
            parser.nextTag();
            procesoParsing(parser);
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    private void procesoParsing(XmlPullParser parser) throws IOException,
            XmlPullParserException {
        int evento = parser.getEventType();
        nitConsultado = new NITConsultado();
        String nombreEtiqueta;
        System.out.println("llama a proceso Parsing ");
        // Variable para facilitar salida de ciclo
        boolean buscarNombre = true;
        while (evento != XmlPullParser.END_DOCUMENT) {
            System.out.println("nombre del parser.actual = " + parser.getName());
            if (parser == null) {
                parser.nextTag();
            }
            System.out.println("va a entrar al switch case");
            // Once a non-blank error or nombre is found, every later tag is ignored, so a NIT tag
            // is captured only if it comes before that element.
            if (buscarNombre) {
                if (evento == XmlPullParser.START_TAG) {
                    nombreEtiqueta = parser.getName();
                    System.out.println("vnombreEtiqueta en el case = " + nombreEtiqueta);
                    // Error text is stored as the name, so the fragment shows it in place of a
                    // customer name. If that text is blank, the search goes on and a later nombre
                    // can overwrite it.
                    if (nombreEtiqueta.equalsIgnoreCase("error")) {
                        String texto = parser.nextText();
                        System.out.println(texto + " <-- texto del error");
                        nitConsultado.setNombre(texto.trim());
                        if (!texto.trim().isEmpty()) {
                            buscarNombre = false;
                        }
                    }
                    if (nombreEtiqueta.equalsIgnoreCase("nombre")) {
                        String texto = parser.nextText().trim();
                        System.out.println(texto + " <-- nombre del cliente");
                        nitConsultado.setNombre(texto.trim());
                        if (!texto.isEmpty()) {
                            buscarNombre = false;
                        }
                    }

                    // Each NIT tag seen while still searching overwrites the previous value, so
                    // the last one before the stop wins.
                    if (nombreEtiqueta.equalsIgnoreCase("NIT")) {
                        String texto = parser.nextText().trim();
                        System.out.println(texto + " <-- NIT del cliente");
                        nitConsultado.setNit(texto.trim());
                    }
                }
            }
            // After nextText the parser rests on the element's END_TAG, so next() moves past it
            // without skipping a sibling.
            evento = parser.next();
        }

    }

    private class SegundoPlanoProcesarNIT extends AsyncTask<Void, Void, Void> {
        String myResponse;

        public SegundoPlanoProcesarNIT(String myResponse) {
            this.myResponse = myResponse;
        }

        @Override
        protected Void doInBackground(Void... parametros) {
            procesarResponseNIT(myResponse);
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // This runs on the UI thread after doInBackground returns, so it reads the finished
            // nitConsultado.
            Carrito.nit=nitConsultado.getNit();
            Carrito.nombre = nitConsultado.getNombre();
            facturaFragment.resultadoNitBuscado(nitConsultado);
            Mensaje.carga.dismiss();
        }
    }
}
