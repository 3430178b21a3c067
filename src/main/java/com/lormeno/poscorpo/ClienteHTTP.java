/*
 * AsyncTask that POSTs a caller-supplied string as a text/xml body to a URL with OkHttp and hands
 * the outcome to the caller's Callback. doInBackground only builds and enqueues the call. OkHttp
 * runs it on its own threads, so the Callback fires off the UI thread, possibly after
 * onPostExecute has already returned. Exceptions thrown while setting up the call are printed, and
 * no result is returned.
 */
package com.lormeno.poscorpo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class ClienteHTTP extends AsyncTask {
    String url, contenido;
    Context context;
    Callback callback;

    public ClienteHTTP(String url, Callback callback, String contenido, Context context) {
        this.url = url;
        this.contenido = contenido;
        this.callback = callback;
        this.context = context;
    }

    /**
     * The null return reaches onPostExecute, which does nothing with it, so the response is only
     * observable through the Callback.
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            consultaOkhttp(url,contenido,callback);
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | KeyStoreException | CertificateException e) {
            e.printStackTrace();
            System.out.println("error en consultar doInBackground: "+e.getMessage());
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object o) {
        super.onPostExecute(o);

    }

    /**
     * A fresh client is built on every call, allowing up to 120 s each for connecting, reading and
     * writing before the Callback's onFailure is reached.
     */
    public void consultaOkhttp(String url, String contenido, Callback callback) throws IOException, NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException {
        // Configurar OkHttpClient
        OkHttpClient client = new OkHttpClient().newBuilder()
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        // Crear una solicitud con el XML como cuerpo
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/xml"), contenido);
        // The same text/xml type is declared both on the body and as an explicit header.
        Request request = new Request.Builder()
                .url(url)
                .method("POST", requestBody)
                .addHeader("Content-Type", "text/xml")
                .build();

        // Enviar la solicitud
        client.newCall(request).enqueue(callback);
    }
}
