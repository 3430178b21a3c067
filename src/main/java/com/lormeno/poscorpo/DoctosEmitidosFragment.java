/*
 * Lists the tax documents issued for one day and opens the full detail of a single document. On
 * view creation, init queries today's date, and each day picked in the calendar dialog runs the
 * same query. consultarDoctos wraps a Base64 JSON query in a SOAP envelope and
 * resultadoDocumentoConsultada shows the reply. consultarDocumentoCompleto asks for one document
 * and shows it in a DetalleFacturaFragment dialog. Both requests read the static
 * LoginActivity.urlCertificacion and LoginActivity.datosCertificacion, which must be set first.
 * Both replies update the screen only through runOnUiThread.
 */
package com.lormeno.poscorpo;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import entidades.DoctosEmitidos;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoctosEmitidosFragment extends Fragment {

    RecyclerView recyclerView;
    DoctosEmitidosAdapter adapter;
    List<DoctosEmitidos> listaDocumentos;
    /**
     * Query dates use year-month-day with zero padding, the same shape ShowFecha builds by hand
     * with cero.
     */
    SimpleDateFormat formatogeneral = new SimpleDateFormat("yyyy-MM-dd");
    TextView txtMensaje;
    LinearLayout btnbuscar;

    /**
     * Both arguments are ignored and no arguments Bundle is set, so every instance starts the same
     * way.
     */
    public static DoctosEmitidosFragment newInstance(String param1, String param2) {
        return new DoctosEmitidosFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private BottomSheetDialog mBottomSheetDialog;

    /**
     * Called from onCreateView before the view is returned. It wires the views, the search button
     * and the label, then fires the first query for today. The RecyclerView gets no adapter until
     * a reply arrives.
     */
    public void init(View view){

        recyclerView = view.findViewById(R.id.recyclerDoctosEmitidos);
        recyclerView.setHasFixedSize(true);
        // Starts empty; resultadoDocumentoConsultada later replaces this reference instead of
        // filling it.
        listaDocumentos = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));
        txtMensaje = view.findViewById(R.id.txtMensaje);
        // The label shows day/month/year for reading, while the query below sends year-month-day.
        SimpleDateFormat sdfqueryd = new SimpleDateFormat("dd/MM/yyyy");
        String fechahoy = sdfqueryd.format(new java.util.Date());
        btnbuscar = view.findViewById(R.id.btnNuevo);
        btnbuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ShowFecha(getActivity());

            }
        });
        // This label is set only here, so it always names the day the view was created.
        txtMensaje.setText("DTE del "+fechahoy+": ");
        // consultarDoctos reads LoginActivity.datosCertificacion while building the envelope, so a
        // null value throws here. The toast appears only in that case, and any other exception is
        // dropped without a message.
        try{
        // Today's date is passed as both bounds, so the query covers a single day.
        String fecha = formatogeneral.format(new java.util.Date());
        consultarDoctos(fecha, fecha);
            }catch (Exception e){
                    if (LoginActivity.datosCertificacion == null){
                           Toast.makeText(getContext(), "No existen datos de certificacion", Toast.LENGTH_SHORT).show();
                    }
              }
          }


    /**
     * Opens a calendar dialog. Picking a day queries that single day and closes the dialog, and
     * cancelling it sends nothing.
     */
    public void ShowFecha(Context activity){

        final Dialog fechas =  new Dialog(activity);
        fechas.setContentView(R.layout.dialog_fechas);
        fechas.setCancelable(true);

        CalendarView selfecha = fechas.findViewById(R.id.selfecha);

        selfecha.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int anio, int mes, int dia) {
                // CalendarView months are zero-based
                String fecha = anio+"-"+cero(mes + 1)+"-"+cero(dia);
                Log.e("fecha", fecha);
                consultarDoctos(fecha, fecha);
                fechas.dismiss();

            }
        });

        // The transparent window background lets the dialog layout's own shape show instead of the
        // default frame.
        fechas.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        fechas.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_doctos_emitidos, container, false);
        init(view);
        return view;
    }

    /**
     * Left-pads to two digits for the date text: cero(7) returns "07" and cero(12) returns "12".
     */
    private String cero(int numero) {

        if (numero <= 9){
            return "0"+numero;
        }else {
            return ""+numero;
        }
    }

    /**
     * Builds the query JSON with both dates and every other filter empty, Base64-encodes it into
     * Data2 of a SOAP envelope, and sends it. The reply path is onResponse, then
     * resultadoDocumentoConsultada. A failed or unsuccessful call leaves the shown list as it was.
     */
    public void consultarDoctos(String fDel, String fAl){
        String json = "{\n" +
                "    \"consulta_documentos\": {\n" +
                "        \"fecha_documento_del\": \""+fDel+"\",\n" +
                "        \"fecha_documento_al\": \""+fAl+"\",\n" +
                "        \"tipo_docto\": \"\",\n" +
                "        \"nit_comprador\": \"\",\n" +
                "        \"uuid_documento\": \"\",\n" +
                "        \"referencia_interna\": \"\",\n" +
                "        \"estado_documento\": \"\"\n" +
                "    }\n" +
                "}";

        String base64 = "";

        try {
            System.out.println("---"+json+" el json contruido");
            // Base64.DEFAULT wraps the output with line breaks, and those line breaks are carried
            // into Data2 as they are.
            base64 = android.util.Base64.encodeToString(json.getBytes("UTF-8"), android.util.Base64.DEFAULT);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.out.println("error al construir al base64 DEFragment = "+e.getMessage());
            // Without the encoded query no request is built or sent.
            return;
        }
        // The callback is handed to ClienteHTTP together with the envelope text; nothing is sent
        // until execute is called below.
        ClienteHTTP clientehttp = new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A transport failure is only printed; the user sees no message and the list stays
                // as it was.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                // Unsuccessful HTTP statuses fall through silently.
                if(response.isSuccessful()){
                    // The body can be read once, so its text is kept in myResponse for the XML
                    // conversion.
                    String myResponse = response.body().string();

                    // Turns the SOAP XML into a JSONObject whose keys are the element names, used
                    // by the key walk below.
                    XmlToJson xmlToJson = new XmlToJson.Builder(myResponse).build();

                    JSONObject jsonObject = xmlToJson.toJson();

                    try {

                        // These keys follow the element names as XmlToJson keys them, with the
                        // soap: prefix. A missing node throws JSONException, and a ResponseData1
                        // that is not a JSON list throws JsonSyntaxException; either leaves the list
                        // unchanged. Here ResponseData1 holds the result list as plain JSON text.
                        JSONObject envelope = jsonObject.getJSONObject("soap:Envelope");
                        JSONObject body = envelope.getJSONObject("soap:Body");
                        JSONObject responseTransaction = body.getJSONObject("RequestTransactionResponse");
                        JSONObject transactionResult = responseTransaction.getJSONObject("RequestTransactionResult");
                        JSONObject responseData = transactionResult.getJSONObject("ResponseData");
                        String data1 = responseData.getString("ResponseData1");

                        resultadoDocumentoConsultada(data1);

                    } catch (JSONException | JsonSyntaxException e) {
                    }

                }

            }
        }, "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
                "    xmlns:ws=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "    <SOAP-ENV:Header/>\r\n" +
                "    <SOAP-ENV:Body>\r\n" +
                "        <ws:RequestTransaction>\r\n" +
                "            <ws:Requestor>"+LoginActivity.datosCertificacion.getRequestor()+"</ws:Requestor>\r\n" +
                "            <ws:Transaction>SYSTEM_REQUEST</ws:Transaction>\r\n" +
                "            <ws:Country>GT</ws:Country>\r\n" +
                "            <ws:Entity>"+LoginActivity.datosCertificacion.getNit()+"</ws:Entity>\r\n" +
                "            <ws:User>" + LoginActivity.datosCertificacion.getRequestor()+ "</ws:User>\r\n" +
                "            <ws:UserName>ADMINISTRADOR</ws:UserName>\r\n" +
                "            <ws:Data1>CONSULTA_DOCUMENTOS_JSON</ws:Data1>\r\n" +
                "            <ws:Data2>"+base64+"</ws:Data2>\r\n" +
                "            <ws:Data3></ws:Data3>\r\n" +
                "        </ws:RequestTransaction>\r\n" +
                "    </SOAP-ENV:Body>\r\n" +
                "</SOAP-ENV:Envelope>", getActivity().getApplicationContext());

        // The requestor credential is masked in the logged copy
        System.out.println("******************Consultar en POSTMAN******************");
        System.out.println("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
                "    xmlns:ws=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "    <SOAP-ENV:Header/>\r\n" +
                "    <SOAP-ENV:Body>\r\n" +
                "        <ws:RequestTransaction>\r\n" +
                "            <ws:Requestor>********</ws:Requestor>\r\n" +
                "            <ws:Transaction>SYSTEM_REQUEST</ws:Transaction>\r\n" +
                "            <ws:Country>GT</ws:Country>\r\n" +
                "            <ws:Entity>"+LoginActivity.datosCertificacion.getNit()+"</ws:Entity>\r\n" +
                "            <ws:User>********</ws:User>\r\n" +
                "            <ws:UserName>ADMINISTRADOR</ws:UserName>\r\n" +
                "            <ws:Data1>CONSULTA_DOCUMENTOS_JSON</ws:Data1>\r\n" +
                "            <ws:Data2>"+base64+"</ws:Data2>\r\n" +
                "            <ws:Data3></ws:Data3>\r\n" +
                "        </ws:RequestTransaction>\r\n" +
                "    </SOAP-ENV:Body>\r\n" +
                "</SOAP-ENV:Envelope>");

        // Sends the request built above. The result comes back only through the callback, so this
        // method returns before the list changes.
        clientehttp.execute();
    }

    /**
     * Parses the JSON array into a new list in reverse order, which replaces the shown one on the
     * UI thread. Empty input or a JSON null gives an empty list, and the empty list is still shown.
     */
    public void resultadoDocumentoConsultada(String lista){
        // The list is always built fresh so the UI thread receives a complete list and never one
        // still being filled.
        List<DoctosEmitidos> nuevaLista = new ArrayList<>();
        Type t = new TypeToken<ArrayList<DoctosEmitidos>>() {}.getType();
        System.out.println("lista serializada\n"+lista);

        ArrayList<DoctosEmitidos> listaResultados = new Gson().fromJson(lista, t);

        if (listaResultados == null || listaResultados.size() == 0){

        }else{
            // Walks backwards to reverse the server order: a reply [A, B, C] is shown as C, B, A.
            for (int i = listaResultados.size()-1; i >= 0; i--) {
                nuevaLista.add(listaResultados.get(i));
            }
        }

        try{
            // If the fragment is no longer attached, getActivity returns null. The exception is
            // caught below and printed, and the screen is not touched.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listaDocumentos = nuevaLista;
                    // A new adapter is made for each reply; it receives this fragment along with
                    // the list.
                    adapter = new DoctosEmitidosAdapter(listaDocumentos,DoctosEmitidosFragment.this);
                    recyclerView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    System.out.println("LLEGA 3 DOCTOSEMITIDOS FRAGMANT");

                }
            });

        }catch (Exception e){
            System.out.println("exception in doctos emitidos = "+e.getMessage());

        }

    }


    /**
     * Asks for one document's full data. The trimmed documentoConsultar is sent as Data2 with
     * Data1 GET_INFODTE, inside an envelope with an unprefixed default namespace. The reply is
     * walked down the same soap:Envelope/soap:Body keys as the list query.
     */
    public void consultarDocumentoCompleto(String documentoConsultar){
        ClienteHTTP clientehttp = new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                if(response.isSuccessful()){
                    String myResponse = response.body().string();

                    XmlToJson xmlToJson = new XmlToJson.Builder(myResponse).build();

                    JSONObject jsonObject = xmlToJson.toJson();

                    try {

                        JSONObject envelope = jsonObject.getJSONObject("soap:Envelope");
                        JSONObject body = envelope.getJSONObject("soap:Body");
                        JSONObject responseTransaction = body.getJSONObject("RequestTransactionResponse");

                        System.out.println("RequestTransactionResponse \n"+responseTransaction.toString());

                        JSONObject transactionResult = responseTransaction.getJSONObject("RequestTransactionResult");
                        JSONObject responseData = transactionResult.getJSONObject("ResponseData");
                        // Unlike the list query, this value is decoded from Base64 before it is
                        // parsed.
                        String data1 = responseData.getString("ResponseData1");

                        System.out.println("ResponseData1 (un docto) = \n"+data1);

                        // ResponseData1 here is Base64 of UTF-8 JSON. Input that is not valid
                        // Base64 throws IllegalArgumentException, caught below with JSONException.
                        byte[] data = Base64.decode(data1, Base64.DEFAULT);
                        String jsonDocumento = new String(data, StandardCharsets.UTF_8);

                        Gson gson = new Gson();
                        gson.toJson(jsonDocumento);
                        System.out.println(jsonDocumento.concat(" -respuesta consultar solo un docto"));
                        // Takes the first object of the array as its text: [{"a":1}] becomes
                        // {"a":1}. Text that is not such an array throws JSONException.
                        String detalleTexto = new JSONArray(jsonDocumento).getJSONObject(0).toString();

                        try{
                            // The dialog is shown through the fragment manager, so it is posted to
                            // the UI thread.
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    System.out.println("Abriendo fragment con el detalle");
                                    dialogoVerDocumento(detalleTexto);
                                }
                            });

                        }catch (Exception e){
                            System.out.println("exception in doctos emitidos = "+e.getMessage());

                        }

                    } catch (JSONException | IllegalArgumentException e) {
                        e.printStackTrace();
                        System.out.println("error al mover locacion en doctos = "+e.toString());
                    }

                }

            }
        }, "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
                "  <soap:Body>\n" +
                "    <RequestTransaction xmlns=\"http://www.fact.com.mx/schema/ws\">\n" +
                "      <Requestor>"+LoginActivity.datosCertificacion.getRequestor()+"</Requestor>\n" +
                "      <Transaction>SYSTEM_REQUEST</Transaction>\n" +
                "      <Country>GT</Country>\n" +
                "      <Entity>"+LoginActivity.datosCertificacion.getNit()+"</Entity>\n" +
                "      <User>" + LoginActivity.datosCertificacion.getRequestor() + "</User>\n" +
                "      <UserName>ADMINISTRADOR</UserName>\n" +
                "      <Data1>GET_INFODTE</Data1>\n" +
                "      <Data2>"+documentoConsultar.trim()+"</Data2>\n" +
                "      <Data3></Data3>\n" +
                "    </RequestTransaction>\n" +
                "  </soap:Body>\n" +

                "</soap:Envelope>", getActivity().getApplicationContext());

        clientehttp.execute();
    }


    /**
     * Kept so that a second detail dialog is not opened while one is already on screen.
     */
    DetalleFacturaFragment detalleFacturaFragment;
    DatosEnvioFragment datosEnvioFragment;

    private void dialogoVerDocumento(String resultadoDocumento) {

        // A new dialog opens only when none exists, its dialog is not created or not showing, or
        // it is being removed. While a detail is visible, a further reply is dropped.
        if (detalleFacturaFragment == null || detalleFacturaFragment.getDialog() == null || !detalleFacturaFragment.getDialog().isShowing() || detalleFacturaFragment.isRemoving()) {

            detalleFacturaFragment = DetalleFacturaFragment.newInstance(resultadoDocumento);

            // Registered on the parent manager under the key "result", bound to this fragment's
            // lifecycle; each call replaces the earlier listener for that key.
            getParentFragmentManager().setFragmentResultListener("result", this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(String requestKey, Bundle result) {

                }
            });
            // Shown through the parent fragment manager with the given tag.
            detalleFacturaFragment.show(getParentFragmentManager(), "Dialogo Datos de Envio");
        }
    }
}
