/*
 * Shows one issued document in a dialog and lets the user void it. newInstance stores the document
 * as a JSON string in the arguments. onCreate parses it into documentoConsultado, and onCreateView
 * then calls init, which fills the views from it, so parsing always happens before binding. The
 * void button works only while the checkbox is ticked and anulado is false. Clicking it calls
 * anular: construirXML builds the void XML, which is Base64-encoded and placed in a SOAP request
 * sent through ClienteHTTP. When the reply reports Result true, the dialog is marked voided on the
 * UI thread and a success dialog is shown.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;

import entidades.DocumentoConsultado;

import fr.arnaudguyon.xmltojsonlib.XmlToJson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DetalleFacturaFragment extends DialogFragment {
    /**
     * Argument key under which newInstance stores the serialized document and onCreate reads it
     * back.
     */
    private static final String ARG_PARAM1 = "datosDocumento";
    private static final String ARG_PARAM2 = "param2";
    TextView txtTipoDoc,txtNitEmisor,txtNombreEmisor,txtEstablecimiento,txtNitCliente,txtNombreCliente,
    txtAutorizacion,txtNumeroInterno,txtEstado,txtTotal;
    Button btnAnularDocumento;
    CheckBox checkBoxAnular;
    /**
     * Filled in onCreate from the arguments; init and anular both read it and assume it is set.
     */
    DocumentoConsultado documentoConsultado;
    String xml = "";
    /**
     * True when the document can no longer be voided from this screen; it also makes later
     * checkbox clicks inert.
     */
    boolean anulado = false;
    ImageView bt_close;

    public DetalleFacturaFragment() {

    }

    /**
     * Passing the JSON through the arguments Bundle, not a constructor, keeps it available when
     * the system recreates the fragment.
     */
    public static DetalleFacturaFragment newInstance(String datosDocumento) {
        DetalleFacturaFragment fragment = new DetalleFacturaFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, datosDocumento);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments documentoConsultado stays null and init cannot fill the views.
        if (getArguments() != null) {
            String datosDocumento = getArguments().getString(ARG_PARAM1);
            inicializarDatos(datosDocumento);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_detalle_factura, container, false);
        init(view);
        return view;

    }
    public void init(View view){
        txtTipoDoc = view.findViewById(R.id.txtTipoDoc);
        txtNitEmisor = view.findViewById(R.id.txtNitEmisor);
        txtNombreEmisor = view.findViewById(R.id.txtNombreEmisor);
        txtEstablecimiento = view.findViewById(R.id.txtEstablecimiento);
        txtNitCliente = view.findViewById(R.id.txtNitCliente);
        txtNombreCliente = view.findViewById(R.id.txtNombreCliente);
        txtAutorizacion = view.findViewById(R.id.txtAutorizacion);
        txtNumeroInterno = view.findViewById(R.id.txtNumeroInterno);
        txtEstado = view.findViewById(R.id.txtEstado);
        txtTotal = view.findViewById(R.id.txtTotal);
        btnAnularDocumento = view.findViewById(R.id.btnAnularDocumento);
        // The button starts disabled; only the checkbox listener below can enable it.
        btnAnularDocumento.setEnabled(false);
        btnAnularDocumento.setFocusable(false);

        checkBoxAnular = view.findViewById(R.id.checkBoxAnular);
        // Once anulado is true this listener changes nothing, so the void button stays disabled
        // whatever the checkbox says. The flag is set at the end of init, which runs before any
        // click can arrive, and after a successful void.
        checkBoxAnular.setOnClickListener(v -> {
            if (!anulado){
                if (checkBoxAnular.isChecked()){
                    btnAnularDocumento.setEnabled(true);
                    btnAnularDocumento.setFocusable(true);
                }else{
                    btnAnularDocumento.setEnabled(false);
                    btnAnularDocumento.setFocusable(false);
                }
            }

        });
        bt_close = view.findViewById(R.id.bt_close);
        bt_close.setOnClickListener(v -> dismiss());
        btnAnularDocumento.setOnClickListener(v -> anular());

        txtTipoDoc.setText(documentoConsultado.getTipo_de_documento());
        // The issuer's NIT and name come from the static LoginActivity.datosCertificacion, not
        // from the document, so login must have filled it first.
        txtNitEmisor.setText(LoginActivity.datosCertificacion.getNit());
        txtNombreEmisor.setText(LoginActivity.datosCertificacion.getRazonSocial());
        txtNitCliente.setText(documentoConsultado.getNIT_receptor());
        txtNombreCliente.setText(documentoConsultado.getNombre_comprador());
        txtAutorizacion.setText(documentoConsultado.getNumero_de_autorizacion());
        txtNumeroInterno.setText(documentoConsultado.getNumero_interno());
        txtEstado.setText(documentoConsultado.getEstado_del_documento());
        // Case-sensitive, exact comparison; the same test decides the value of anulado below.
        if (documentoConsultado.getEstado_del_documento().equals("EMITIDO")){
            txtEstado.setTextColor(Color.rgb(100,221,23));
        }else{
            txtEstado.setTextColor(Color.rgb(214,32,32));
        }
        // Shows the total with three decimals and half-even rounding: 100 becomes 100.000, and
        // 2.0625 becomes 2.062 because a tie rounds toward the even digit.
        String monto = new BigDecimal(documentoConsultado.getMonto_total()).setScale(3, RoundingMode.HALF_EVEN).toString();
        txtTotal.setText(monto);
        // Any state other than exactly "EMITIDO" marks the document as already voided or not
        // voidable. The flag starts false and is set again only by a successful void.
        if (!documentoConsultado.getEstado_del_documento().equals("EMITIDO")){
            anulado = true;
        }

    }
    public void inicializarDatos(String documentoSerializado){
        // Gson matches JSON field names to the fields of DocumentoConsultado; init and anular read
        // the result later.
        documentoConsultado = new Gson().fromJson(documentoSerializado,DocumentoConsultado.class);
        System.out.println(documentoConsultado.getFecha_de_emision());
        System.out.println(documentoConsultado.getNumero_de_autorizacion());

    }
    /**
     * Runs only from the void button, so the fragment is attached and getActivity() below is
     * non-null when the request is built.
     */
    public void anular(){
        Calendar c = Calendar.getInstance();
        System.out.println("llama a anular");
        String anulacionXML="";
        String base64Anulacion = "";
        try {
            // The void XML identifies the document by authorization number, receiver NIT and
            // original emission date.
            anulacionXML = construirXML(documentoConsultado.getNumero_de_autorizacion(),documentoConsultado.getNIT_receptor(),documentoConsultado.getFecha_de_emision());
            // Base64.DEFAULT wraps its output with line breaks, and the text goes as-is into the
            // Data2 element of the SOAP body.
            base64Anulacion = Base64.encodeToString(anulacionXML.getBytes("UTF-8"), Base64.DEFAULT);
            System.out.println(base64Anulacion);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            System.out.println("error al convertir en base 64 error = "+e.toString());
            // If encoding fails, anular returns here and no request is sent.
            return;
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("Error en convertire base64 error = "+e.toString());
        }

        // The request body, assembled when this call is made, names the operation VOID_DOCUMENT in
        // Data1, carries the Base64 void XML in Data2 and its format in Data3, and uses the
        // requestor and NIT from datosCertificacion. The callback may run off the main thread, so
        // view changes are posted through runOnUiThread.
        ClienteHTTP cliente = new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                System.out.println("entra al onResponse " + response.toString());
                // Only a 2xx status is parsed; other statuses, like onFailure, leave the dialog as
                // it was.
                if (response.isSuccessful()) {
                    System.out.println("entra al onResponse successful");
                    final ResponseBody myResponse = response.body();
                    String rb = myResponse.string();
                    // XmlToJson keeps prefixed element names as keys, so the path below must match
                    // "soap:Envelope" and "soap:Body" exactly. A missing element throws a
                    // JSONException, which is caught below.
                    XmlToJson xmlToJson = new XmlToJson.Builder(rb).build();
                    JSONObject jsonObject = xmlToJson.toJson();
                    System.out.println("el json = \n" + jsonObject.toString());
                    JSONObject requestTransactionResult = null;
                    JSONObject jsonReponse = null;
                    try {
                        requestTransactionResult = jsonObject.getJSONObject("soap:Envelope").getJSONObject("soap:Body")
                                .getJSONObject("RequestTransactionResponse").getJSONObject("RequestTransactionResult");
                        jsonReponse = requestTransactionResult.getJSONObject("Response");
                        System.out.println("RequestTransactionResult = \n" + requestTransactionResult);
                        // getBoolean and getString throw if Result or TimeStamp is absent, and
                        // that skips the UI update.
                        boolean resultado = jsonReponse.getBoolean("Result");
                        String timeStamp = jsonReponse.getString("TimeStamp");
                        System.out.println(timeStamp + " tamaño del arreglo");

                        if (resultado) {
                            // On success the reply's Identifier supplies the batch, serial and
                            // GUID of the voiding.
                            final JSONObject identifierJson = jsonReponse.getJSONObject("Identifier");
                            String batch = identifierJson.getString("Batch");
                            String serial = identifierJson.getString("Serial");
                            String guid = identifierJson.getString("DocumentGUID");
                            AutorizacionCertificacion infoAutoriza = new AutorizacionCertificacion();
                            infoAutoriza.setSerie(batch);
                            infoAutoriza.setNumero(serial);
                            infoAutoriza.setGuid(guid);
                            infoAutoriza.setFechaEmision(timeStamp);
                        }
                        System.out.println("boolean resultado = " + resultado);
                        // Closing the dialog before the answer arrives detaches this fragment, and
                        // then there is no screen left to show the result on.
                        Activity actividad = getActivity();
                        if (resultado && actividad != null) {

                            actividad.runOnUiThread(new Runnable() {//el diálogo se muestra en el hilo de la interfaz
                                @Override
                                public void run() {
                                    // The fragment can detach between posting and running. The
                                    // isAdded check keeps initDialogExitoAnular from reaching
                                    // requireActivity on a detached fragment.
                                    if (isAdded()) {
                                        anulado = true;
                                        btnAnularDocumento.setEnabled(false);
                                        initDialogExitoAnular();
                                    }
                                }
                            });

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        System.out.println("error al mover locacion = "+e.toString());
                    }
                    System.out.println("XML" + rb);

                    System.out.println("response2 body = \n" + rb);
                    System.out.println("myResponse FacturaFragment = " + myResponse);

                }
            }
        },("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "\t<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"\r\n" +
                "xmlns:ws=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "\t<SOAP-ENV:Header/>\r\n" +
                "\t<SOAP-ENV:Body>\r\n" +
                "\t\t<ws:RequestTransaction>\r\n" +
                "\t\t\t<ws:Requestor>" + LoginActivity.datosCertificacion.getRequestor() + "</ws:Requestor>\r\n" +
                "\t\t\t<ws:Transaction>SYSTEM_REQUEST</ws:Transaction>\r\n" +
                "\t\t\t<ws:Country>GT</ws:Country>\r\n" +
                "\t\t\t<ws:Entity>" + LoginActivity.datosCertificacion.getNit() + "</ws:Entity>\r\n" +
                "\t\t\t<ws:User>" + LoginActivity.datosCertificacion.getRequestor() + "</ws:User>\r\n" +
                "\t\t\t<ws:UserName>ADMINISTRADOR</ws:UserName>\r\n" +
                "\t\t\t<ws:Data1>VOID_DOCUMENT</ws:Data1>\r\n" +
                "\t\t\t<ws:Data2>"+base64Anulacion+"</ws:Data2>\r\n" +
                "\t\t\t<ws:Data3>XML</ws:Data3>\r\n" +
                "\t\t</ws:RequestTransaction>\r\n" +
                "\t</SOAP-ENV:Body>\r\n" +
                "\t</SOAP-ENV:Envelope>"), getActivity().getApplicationContext());
        // Sends the request; the result arrives later through the callback above.
        cliente.execute();
    }

    /**
     * Returns the void document as a string; each argument is inserted verbatim into an XML
     * attribute.
     */
    public String construirXML(String numeroDocumento,String nitReceptor,String fechaEmision) throws IOException {
        // FechaHoraAnulacion is the device's current time in its default time zone, written with
        // no offset.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String date = sdf.format(new Date());
        System.out.println(date+"\n la fecha formateada");

        // This local xml shadows the field of the same name, which stays unchanged.
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<dte:GTAnulacionDocumento xmlns:dte=\"http://www.sat.gob.gt/dte/fel/0.1.0\" \n" +
                "xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n" +
                "Version=\"0.1\" xsi:schemaLocation=\"http://www.sat.gob.gt/dte/fel/0.1.0 GT_AnulacionDocumento-0.1.0.xsd\">\n" +
                "\t<dte:SAT>\n" +
                "\t\n" +
                "\t\n" +
                "\t\t<dte:AnulacionDTE ID=\"DatosCertificados\">\n" +
                "\t\t\t<dte:DatosGenerales FechaEmisionDocumentoAnular=\""+fechaEmision+"\" \n" +
                "\t\t\tFechaHoraAnulacion=\""+date+"\" ID=\"DatosAnulacion\" IDReceptor=\""+nitReceptor+"\" \n" +
                "\t\t\tMotivoAnulacion=\"Prueba Anulacion Fel\" NITEmisor=\""+LoginActivity.datosCertificacion.getNit()+"\" NumeroDocumentoAAnular=\""+numeroDocumento+"\"/>\n" +
                "\t\t</dte:AnulacionDTE>\n" +
                "\t</dte:SAT>\n" +
                "</dte:GTAnulacionDocumento>";
        System.out.println(xml);
        return xml;
    }

    /**
     * Opens a separate Dialog on the hosting activity; requireActivity throws if the fragment is
     * detached.
     */
    public void initDialogExitoAnular(){
        AppCompatActivity activity = (AppCompatActivity) requireActivity();
        Dialog dialogo = new Dialog(activity);
        dialogo.setContentView(R.layout.docto_exito);
        TextView txtExito = dialogo.findViewById(R.id.txtExito);
        txtExito.setText("DOCUMENTO ANULADO CON ÉXITO");
        dialogo.getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.background));
        dialogo.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Button aceptar = dialogo.findViewById(R.id.btnAceptar);
        Button reimprimir = dialogo.findViewById(R.id.btnReimprimir);

        //boton aceptar
        aceptar.setOnClickListener(view -> {
            System.out.println("dialogo click aceptar");
            dialogo.dismiss();
        });
// Accept only closes this success dialog; the detail dialog stays open with its void button
// disabled.
dialogo.show();
    }
}
