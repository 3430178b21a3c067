/*
 * Parses an XML web-service response that describes the taxpayer's phrases and scenarios, then
 * delivers four strings to whichever caller built it, a LoginActivity or a DatosFragment. Each
 * constructor stores its caller and starts a background task. That task runs
 * procesarResponseFrases, which fills the shared fields frasesWS, escenariosWS, regimenWS and
 * razonSocial, and onPostExecute then reads them on the main thread. The fields come from the JSON
 * array in the ResponseData1 element: each list holds one value per array entry, joined with
 * semicolons.
 */
package com.lormeno.poscorpo;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class ConsultarFrases {

    LoginActivity loginActivity;
    DatosFragment datosFragment;
    String response, frasesWS, escenariosWS, razonSocial, regimenWS;

    public ConsultarFrases(String myResponse, LoginActivity loginActivity) {
        this.response = myResponse;
        this.loginActivity = loginActivity;
        new SegundoPlanoProcesarFrases(this.response).execute();
    }

    public ConsultarFrases(String myResponse, DatosFragment datosFragment) {
        this.response = myResponse;
        this.datosFragment = datosFragment;
        new SegundoPlanoProcesarFrases(this.response).execute();
    }

    private class SegundoPlanoProcesarFrases extends AsyncTask<Void, Void, Void> {

        String myResponse;

        public SegundoPlanoProcesarFrases(String myResponse) {
            this.myResponse = myResponse;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            procesarResponseFrases(myResponse);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            System.out.println(frasesWS+"<frases    "+escenariosWS+"<escenarios   "+razonSocial+"<razonSocial   "+regimenWS+"<regimenWS");
            // A response that could not be parsed leaves frasesWS null, and the callers keep what
            // they had.
            if (frasesWS == null) {
                return;
            }

            if(loginActivity != null) {
                loginActivity.resultadoFrasesConsultadas(frasesWS, escenariosWS, razonSocial, regimenWS);
            }
            if(datosFragment != null){
                datosFragment.resultadoFrasesConsultadas(frasesWS, escenariosWS, razonSocial, regimenWS);
            }
        }
    }

    /**
     * XML and IO errors are printed and swallowed. If parsing fails before procesoParsing runs,
     * frasesWS stays null and nothing is delivered.
     */
    public void procesarResponseFrases(String myResponse){
        System.out.println(myResponse+" --my response Myresponse");

        XmlPullParserFactory xmlPullParserFactory = null;
        XmlPullParser parser = null;
        try {
            xmlPullParserFactory = XmlPullParserFactory.newInstance();
            parser = xmlPullParserFactory.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(myResponse));
            // Skips whitespace before the root and positions the parser on the first start tag, so
            // the loop begins with a START_TAG event.
            parser.nextTag();
            procesoParsing(parser);

        }catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }
    }

    private void procesoParsing(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.getEventType();
        // After this reset, a document without ResponseData1 delivers empty strings rather than
        // null, and razonSocial is not reset at all.
        frasesWS = ""; escenariosWS = ""; regimenWS = "";

        System.out.println("llama a proceso Parsing");
        while(event != XmlPullParser.END_DOCUMENT){

            if(parser == null){
                parser.nextTag();
            }
            switch (event){

                case XmlPullParser.START_TAG:

                    // Tag matching ignores case, and every matching element appends to the same
                    // three strings.
                    if (parser.getName().equalsIgnoreCase("ResponseData1")) {
                        // nextText consumes the element's text and leaves the parser on its end
                        // tag, so the next() call at the bottom of the loop continues past it.
                        String contenido = parser.nextText();
                        try {
                            JSONArray jsonArray = new JSONArray(contenido);
                            // An empty array throws here, before anything is appended, so all
                            // three lists stay empty and razonSocial keeps its previous value.
                            razonSocial = jsonArray.getJSONObject(0).get("nombre").toString().trim();
                            // If an entry lacks a key, the exception stops the loop mid-way and
                            // keeps the partial text with its trailing separators. For example,
                            // tipo_frase "1" and "2" with the second Escenario missing leaves
                            // "1;2;" and a regimen of "R;".
                            for(int a = 0; a<jsonArray.length(); a++ ){
                                frasesWS += jsonArray.getJSONObject(a).get("tipo_frase").toString().trim()+";";
                                escenariosWS += jsonArray.getJSONObject(a).get("codigo_escenario").toString().trim()+";";
                                regimenWS += jsonArray.getJSONObject(a).get("Escenario").toString().trim()+";";
                                System.out.println(frasesWS+" frasesWS "+escenariosWS+" escenarios");
                            }
                            // Drops the final separator. For example, entries with tipo_frase "1"
                            // and "2" build "1;2;", which becomes "1;2".
                            frasesWS = frasesWS.substring(0, frasesWS.length()-1);
                            escenariosWS = escenariosWS.substring(0, escenariosWS.length()-1);
                            regimenWS = regimenWS.substring(0, regimenWS.length()-1);
                            regimenWS = regimenWS.trim();
                            // String.trim only removes characters up to U+0020, so non-breaking
                            // spaces are removed separately, including any inside the joined list.
                            regimenWS = regimenWS.replace("\u00A0", "");

                            System.out.println("RS = "+razonSocial+"\nFrasesWS = "+frasesWS+"\nEscenarioWS = "+escenariosWS+"\nRegimen = "+regimenWS.trim()+"**");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    break;
            }
            event = parser.next();
        }

    }

}
