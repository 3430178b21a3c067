/*
 * Finishes an invoice flow once a certification result exists. The constructor starts a background
 * task that calls facturaFragment.resultadoAutorizacion off the main thread. Back on the main
 * thread, that task dismisses the static Mensaje.carga dialog and shows a non-cancelable success
 * dialog with serie, numero and guid. Pressing accept may send the guid by WhatsApp through a
 * Volley GET, then clears the invoice and re-enables its invoice button. Pressing reprint repeats
 * resultadoAutorizacion on the UI thread. The dialog's views are held in fields shared between
 * this class and its inner tasks.
 */
package com.lormeno.poscorpo;

import android.app.Dialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONObject;

import utilidades.Mensaje;

public class ConsultarAutorizacion{

    AutorizacionCertificacion autorizacionCertificacion;
    FacturaFragment facturaFragment;
    RequestQueue request;
    JsonObjectRequest jsonObjectRequest;
    TextView txtExito;
    EditText txtNumeroTelefono;
    Button btnAceptar, btnReimprimir;
    String serie, numero, timeStampServer, guid;

    public ConsultarAutorizacion(AutorizacionCertificacion autorizacionCertificacion, FacturaFragment facturaFragment) {
        this.autorizacionCertificacion = autorizacionCertificacion;
        this.facturaFragment = facturaFragment;

        new SegundoPlanoConsultarAutorizacion().execute();
    }


    /**
     * Only the phone is URL-encoded; guid, NIT and requestor go into the query verbatim.
     * LoginActivity.datosCertificacion must already be set. A new request queue is created on
     * every call and stopped once the answer or the error arrives.
     */
    public void enviarWhatsapp(String autorizacion, String telefono){
        request = Volley.newRequestQueue(facturaFragment.thiscontext);
        String url = LoginActivity.urlWhatsapp + "?guid=" + autorizacion + "&nitEmisor=" + LoginActivity.datosCertificacion.getNit() + "&requestor=" + LoginActivity.datosCertificacion.getRequestor() + "&telefono=" + Uri.encode(telefono);

        jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Log.e("url", "Se envio el mensaje" + response.toString());
                System.out.println("Response + Whatsapp: "+response.toString());
                request.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("url", "No se envio" + error.getMessage());
                System.out.println("error en Response Whatsapp: "+ error.getMessage());
                request.stop();
            }
        });
        // A 70,000 ms timeout with zero retries means the message request is attempted once; a
        // timeout goes straight to the error listener.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(70000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.add(jsonObjectRequest);
    }

    /**
     * doInBackground only enqueues the Volley request, and Volley does the network work on its own
     * threads. The toast therefore reports that sending started, not that it succeeded.
     */
    private class SegundoPlanoEnviarWhatsapp extends AsyncTask<Void, Void, Void>{
        String autorizacion, telefono;

        public SegundoPlanoEnviarWhatsapp(String autorizacion, String telefono) {
            this.autorizacion = autorizacion;
            this.telefono = telefono;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            enviarWhatsapp(autorizacion, telefono);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            Toast.makeText(facturaFragment.thiscontext, "enviando mensaje...", Toast.LENGTH_SHORT).show();
        }
    }
    private class SegundoPlanoConsultarAutorizacion extends AsyncTask<Void, Void, Void>
    {

        public SegundoPlanoConsultarAutorizacion() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs on the worker thread, so whatever resultadoAutorizacion does happens before the
            // dialog is built in onPostExecute.
            facturaFragment.resultadoAutorizacion(autorizacionCertificacion);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Assumes Mensaje.carga was shown and assigned before this task started; it is
            // dismissed here before the success dialog appears.
            Mensaje.carga.dismiss();
            initDialogExito(autorizacionCertificacion);
        }

        public void initDialogExito(AutorizacionCertificacion _autorizacionCertificacion){
            Dialog dialog = new Dialog(facturaFragment.thiscontext);
            dialog.setContentView(R.layout.docto_exito_telefono);
            txtExito = dialog.findViewById(R.id.txtExito);
            txtNumeroTelefono = dialog.findViewById(R.id.txtTelefono);

            btnReimprimir = dialog.findViewById(R.id.btnReimprimir);

            String mensaje = "DOCUMENTO GENERADO CON ÉXITO\nSerie:\n"+_autorizacionCertificacion.getSerie()+"\n"+"Numero:\n"+_autorizacionCertificacion.getNumero()+"\nAutorizacion:\n"+_autorizacionCertificacion.getGuid();

            txtExito.setText(mensaje);
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Not cancelable, so the dialog closes only through the accept button, which also
            // resets the invoice screen.
            dialog.setCancelable(false);

            btnAceptar = dialog.findViewById(R.id.btnAceptar);

            btnAceptar.setOnClickListener(view -> {
                try{
                    String telefono = txtNumeroTelefono.getText().toString().trim();
                    // Only a trimmed length of exactly 11 characters triggers sending; any other
                    // length, such as an 8-digit number, is skipped silently and the dialog still
                    // closes.
                    if( telefono.length() == 11){
                        System.out.println("entra al if 11");
                        new SegundoPlanoEnviarWhatsapp(_autorizacionCertificacion.getGuid(), telefono).execute();
                    }
                }catch(Exception e){
                    System.out.println(e.toString() + "  error por el numero de telefono whatsapp");
                }
                System.out.println("dialogo click aceptar");
                // Runs whether or not a message was sent, and the invoice button is re-enabled
                // only on this path.
                facturaFragment.limpiarDatos();
                facturaFragment.btnFacturar.setEnabled(true);
                dialog.dismiss();

            });
            btnReimprimir.setOnClickListener(view -> {
                // Reprints from the same certification object, and the dialog stays open
                // afterwards.
                facturaFragment.resultadoAutorizacion(_autorizacionCertificacion);
            });
            if(!dialog.isShowing()){
                dialog.show();
            }
            System.out.println("dialogo isShowing = "+dialog.isShowing());
        }
    }
}
