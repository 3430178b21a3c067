/*
 * Signs a user in to the point-of-sale app and then opens MainActivity. onCreate binds the views
 * and loads the shared certification data, asks for storage, camera and Bluetooth permissions,
 * then tries an automatic login with credentials saved in the local tbl_users table. A login
 * either matches one of two fixed user/password pairs in validar, or runs SegundoPlanoLogin, which
 * sends a SOAP USUARIO_LOGIN request off the main thread. On success it reads the account GUID
 * from the reply and calls entrar. The static datosCertificacion and URL fields are read by other
 * screens such as MainActivity.
 */
package com.lormeno.poscorpo;

import android.Manifest;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import entidades.Productos;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

import utilidades.Categorias;
import utilidades.ConexionSQLHelper;
import utilidades.DatosCertificacion;
import utilidades.Mensaje;

public class LoginActivity extends AppCompatActivity {
    ConexionSQLHelper conSQL;
    /**
     * Certification settings loaded from the local database in init. The field is static, so
     * MainActivity reads the same instance. It is null when llenarArregloCertificacion returns
     * null, and init then skips the phrase query and the NIT prefill.
     */
    public static DatosCertificacion datosCertificacion;
    public static String urlCertificacion = "https://app.facturacion-pos.example/webservicefront/factwsfront.asmx";
    LinearLayout btnIngresar;
    EditText txtClave, txtUsuario, txtNit;
    String usuario;
    /**
     * Filled from tbl_users by autoiniciar. A non-empty usuarioRecordado makes SegundoPlanoLogin
     * send these values instead of the typed fields, and validar clears it so that a manual login
     * uses the typed ones.
     */
    String usuarioRecordado ="",claveRecordada="";
    CheckBox recuedame;
    /**
     * Reply of the last USUARIO_LOGIN call. cosultarWSDLUsuarios writes it on the background
     * thread and onPostExecute reads it. Null means the call or the cast of its reply threw.
     */
    public SoapObject resultadoLogin;
    public static String urlConsultaNIT="https://app.facturacion-pos.example/getnit/ConsultaNIT.asmx?WSDL";
    public static String urlWhatsapp = "https://mensajeria.example/enviarWhatsapp/enviar.php";
    /**
     * Account GUID taken from the login reply and passed to MainActivity as the Requestor extra.
     * It stays null when one of the fixed credential pairs in validar is used.
     */
    String requestorNuevo;
    ImageButton verpassword;
    /**
     * Offset added to each character by codificar and subtracted by decodificar. Both use this one
     * value, so a saved row only reads back correctly while it is unchanged.
     */
    final int shift_key=4;
    /**
     * Tracks whether the password field is currently shown as plain text; the eye button flips it
     * on each tap.
     */
    boolean claveVisible=false;
    TextView txtVersion;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // init must run before autoiniciar. It binds txtNit and fills it from the certification
        // data, and the automatic login only starts when that field is non-empty.
        try {
            init();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        validarPermisos();
        autoiniciar();
    }

    private void autoiniciar() {

        // Every row of tbl_users is read and decoded, so the last row wins; guardar deletes the
        // table before inserting, which leaves at most one row. Any exception is swallowed, and
        // the screen then simply waits for manual input.
        try{
            ConexionSQLHelper conSQL = new ConexionSQLHelper(getApplicationContext());
            SQLiteDatabase db = conSQL.getReadableDatabase();
            Cursor cur = db.rawQuery("Select user, pass from tbl_users",null);
            while(cur.moveToNext()){
                usuarioRecordado =decodificar(cur.getString(0));
                claveRecordada= decodificar(cur.getString(1));

            }
            cur.close();
            db.close();
            // Auto-login needs both a remembered user and a NIT already filled in by init. The
            // loading dialog shown here is dismissed by SegundoPlanoLogin on failure.
            if(!usuarioRecordado.equals("") && !txtNit.getText().toString().equals("")){
                Mensaje.ShowCarga(LoginActivity.this);
                new SegundoPlanoLogin().execute();
            }

        }catch(Exception ex){

        }





    }

    /**
     * Shifts each character code up by shift_key, e.g. "abc" becomes "efg". The char cast wraps in
     * both directions, so decodificar(codificar(s)) returns s for any input.
     */
    private String codificar(String p){
        char c[] = new char[p.length()];
        for(int i = 0;i <p.length();i++){
            c[i] = (char)((int)p.charAt(i) + shift_key);
        }
        return String.valueOf(c);
    }
    private String decodificar(String p){
        char c[] = new char[p.length()];
        for(int i = 0;i <p.length();i++){
            c[i] = (char)((int)p.charAt(i) - shift_key);
        }
        return String.valueOf(c);
    }

    public void init() throws InterruptedException {
        // Certification data and categories are loaded before any view is bound. The phrase query
        // and the NIT prefill below depend on datosCertificacion being non-null.
        conSQL = new ConexionSQLHelper(getApplicationContext());
        datosCertificacion = DatosCertificacion.llenarArregloCertificacion(conSQL);
        Categorias.agregarCategorias(getApplicationContext());
        txtVersion = findViewById(R.id.txtVersion);
        txtVersion.setText("V1.0.2");

        txtClave = this.findViewById(R.id.txtClave);
        txtUsuario = this.findViewById(R.id.txtUsuario);
        txtNit =this.findViewById(R.id.txtNIT);
        recuedame = this.findViewById(R.id.chrecuerdame);

        verpassword=this.findViewById(R.id.btimgpassword);
        verpassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the password is hidden, the input type is switched to a visible password;
                // when it is shown, the password transformation is put back.
                if (claveVisible==false)
                {
                    txtClave.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    claveVisible=true;
                }else {
                    txtClave.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    claveVisible=false;
                }
                Log.e("Password",""+claveVisible);

            }
        });
        if(datosCertificacion!=null){

            // The request reads the NIT from datosCertificacion, not from the field, so it can be
            // sent before the field is filled.
            consultarFrases();
            try {
                // Any exception here leaves the NIT field empty, and autoiniciar then skips the
                // automatic login.
                txtNit.setText(datosCertificacion.getNit());
            } catch (Exception e) {

            }

        }


        btnIngresar = this.findViewById(R.id.btnIngresar);

        // entrar runs directly only for the fixed credential pairs. For any other user, validar
        // returns false and SegundoPlanoLogin calls entrar itself once the server accepts the
        // login.
        btnIngresar.setOnClickListener(v -> {
                    if (validar()) {
                        entrar();
                    }
                }
        );

    }

    public void consultarFrases() {
        // The SYSTEM_REQUEST envelope is built by string concatenation with the requestor and NIT
        // from datosCertificacion, so this method needs that object non-null, which init checks
        // before calling. ClienteHTTP posts it to urlCertificacion. The callback hands a
        // successful body, together with this activity, to ConsultarFrases. Failures are only
        // printed, and non-success responses are ignored.
        String cadena = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\r\n" +
                "  <soap:Body>\r\n" +
                "    <RequestTransaction xmlns=\"http://www.fact.com.mx/schema/ws\">\r\n" +
                "      <Requestor>" + datosCertificacion.getRequestor() + "</Requestor>\r\n" +
                "      <Transaction>SYSTEM_REQUEST</Transaction>\r\n" +
                "      <Country>GT</Country>\r\n" +
                "      <Entity>" + datosCertificacion.getNit() + "</Entity>\r\n" +
                "      <User>" + datosCertificacion.getRequestor() + "</User>\r\n" +
                "      <UserName>ADMINISTRADOR</UserName>\r\n" +
                "      <Data1>MINIRTUFRFASES_QUERY_JSON</Data1>\r\n" +
                "      <Data2>" + datosCertificacion.getNit() + "</Data2>\r\n" +
                "\r\n" +
                "      <Data3></Data3>\r\n" +
                "    </RequestTransaction>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>";

        final ClienteHTTP cliente = new ClienteHTTP(urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String mMessage = response.body().string();
                    System.out.println(mMessage + " -respuesta frases");
                    new ConsultarFrases(mMessage, LoginActivity.this);
                }
            }

        }, cadena,getApplicationContext());

        cliente.execute();
    }

    private void guardar(){
        // Replaces any saved login with the typed user and password, each trimmed and shifted by
        // codificar; autoiniciar reads it back on the next start. Exceptions are swallowed, so a
        // failed save only means no auto-login.
        try{
            ConexionSQLHelper conSQL = new ConexionSQLHelper(getApplicationContext());
            SQLiteDatabase db = conSQL.getWritableDatabase();
            db.execSQL("Delete from tbl_users");
            ContentValues values = new ContentValues();
            values.put("user",codificar(txtUsuario.getText().toString().trim()));
            values.put("pass",codificar(txtClave.getText().toString().trim()));
            db.insert("tbl_users","iduser",values);
            db.close();
        }catch(Exception ex){

        }
    }

    //---------------------------------------------------- PERMISOS
    public boolean validarPermisos(){
        // Returns true only when all six permissions are granted. Otherwise it shows the
        // explanation dialog if the system wants a rationale for any of five of them. It then
        // shows the dialog if a rationale is wanted for BLUETOOTH, or else requests all six with
        // code 100, and returns false.
        if( checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.MANAGE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED &&
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED ){

            return true;
        }

        if( (shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)) ||
                (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) ||
                (shouldShowRequestPermissionRationale(Manifest.permission.MANAGE_EXTERNAL_STORAGE)) ||
                (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT)) ||
                (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) ){
            cargarDialogoRecomendacion();
        }

        if( (shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH)) ){
            cargarDialogoRecomendacion();
        }else{
            requestPermissions(new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT},100);
        }

        return false;
    }

    private void cargarDialogoRecomendacion() {
        // The positive button repeats the six-permission request with code 100. Closing the dialog
        // any other way requests nothing.
        AlertDialog.Builder dialogo = new AlertDialog.Builder(LoginActivity.this);
        dialogo.setTitle("Permisos Desactivados");
        dialogo.setMessage("Debe otorgar los permisos para el correcto funcionamiento de la App");

        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissions( new String[]{Manifest.permission.MANAGE_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA,Manifest.permission.BLUETOOTH_SCAN,Manifest.permission.BLUETOOTH_CONNECT}, 100);
            }
        });
        dialogo.show();
    }

    public void resultadoFrasesConsultadas(String fras, String esce, String razon, String reg) {
        // Copies the four values into datosCertificacion through its setters; the call does
        // nothing when no certification data was loaded.
        if (datosCertificacion != null) {
            datosCertificacion.setFrase(fras);
            datosCertificacion.setEscenario(esce);
            datosCertificacion.setRazonSocial(razon);
            datosCertificacion.setRegimen(reg);
        }
    }

    public boolean validar() {

        // The user is checked before the password, and a message is shown for the first one that
        // is missing. Two fixed user/password pairs return true at once; the user is compared
        // ignoring case and the password exactly. Any other pair starts the remote login and
        // returns false, so the click handler does not call entrar.
        String clave = txtClave.getText().toString().trim();
        String usuario = txtUsuario.getText().toString().trim();
        String nitIngresado = txtNit.getText().toString().trim();

        if (usuario.isEmpty()) {
            Mensaje.ShowMensaje(getApplicationContext(), "Debe ingresar el usuario", 2);
            return false;
        }
        if (clave.isEmpty()) {
            Mensaje.ShowMensaje(getApplicationContext(), "Debe ingresar la contraseña", 2);
            return false;
        } else {
            if(usuario.equalsIgnoreCase("Facturacion") && clave.equals("FACTURACION_PASSWORD_PLACEHOLDER")){
                this.usuario="Facturacion";
                return true;
            }
            else if (usuario.equalsIgnoreCase("admin")&&clave.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
                this.usuario = "admin";
                return true;
            }
            else{

                // Other credentials are validated against the web service, as typed
                this.usuario = "admin";
                // Clearing the remembered user makes SegundoPlanoLogin send the typed fields
                // rather than the saved ones.
                usuarioRecordado = "";
                Mensaje.ShowCarga(LoginActivity.this);
                new SegundoPlanoLogin().execute();
                return false;

            }
        }

    }

    public void entrar() {
        // Product and category arrays are loaded from the local database before MainActivity
        // starts. The typed credentials are saved when recuedame is checked, and the account GUID
        // and trimmed NIT are passed as extras. finish() removes the login screen, so Back from
        // MainActivity does not return here.
        Productos.llenarArregloProductos(conSQL);
        Categorias.llenarArregloCategorias(conSQL);
        Productos.llenarArregloProductosPrincipales(conSQL);


        if(recuedame.isChecked()){
            guardar();
        }

        Log.e("error","llega aca");
        Intent intent = new Intent(LoginActivity.this, MainActivity.class);
        intent.putExtra("Requestor",requestorNuevo);
        intent.putExtra("NIT",txtNit.getText().toString().trim());

        startActivity(intent);
        finish();

    }

    private void cosultarWSDLUsuarios(String nit, String usuario, String pass) throws UnsupportedEncodingException {
        // Packs NIT, user and password into JSON, e.g.
        // {"numero_nit":"1","codigo_usuario":"u","password":"p"}, and Base64-encodes its UTF-8
        // bytes as Data2. It sends a SOAP 1.2 RequestTransaction with Data1 USUARIO_LOGIN to
        // urlCertificacion. The network call blocks, which is why it runs from doInBackground.
        JsonObject json = new JsonObject();
        json.addProperty("numero_nit", nit);
        json.addProperty("codigo_usuario", usuario);
        json.addProperty("password", pass);
        String cadena = json.toString();
        String credencialesBase64 = Base64.encodeToString(cadena.getBytes("UTF-8"),Base64.DEFAULT);
        String requestor = "YOUR_REQUESTOR_GUID";
        String nombreBD = "USERADMIN";
        String nombreUsuario = "ADMIN";

        // When certification data carries a requestor, that requestor is used and the entity
        // becomes the NIT; otherwise the default requestor and the USERADMIN entity stay in place.
        if (datosCertificacion != null && datosCertificacion.getRequestor() != null) {
            requestor = datosCertificacion.getRequestor();
            nombreBD = nit;
            nombreUsuario = "ADMINISTRADOR";
        } else {
            System.out.println("usar requestor mast");
        }

        String nameSpace = "http://www.fact.com.mx/schema/ws";
        String urlSoapAction = "http://www.fact.com.mx/schema/ws/RequestTransaction";

        try {
            SoapObject request = new SoapObject(nameSpace, "RequestTransaction");
            request.addProperty("Requestor", requestor);
            request.addProperty("Transaction", "SYSTEM_REQUEST");
            request.addProperty("Country", "GT");
            request.addProperty("Entity", nombreBD);
            request.addProperty("User", requestor);
            request.addProperty("UserName", nombreUsuario);
            request.addProperty("Data1", "USUARIO_LOGIN");
            request.addProperty("Data2", credencialesBase64);
            request.addProperty("Data3", "");

            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
            // dotNet mode is set because the target is an .asmx service.
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            HttpTransportSE transporte = new HttpTransportSE(urlCertificacion);

            transporte.call(urlSoapAction, envelope);
            // The cast assumes the reply is a SoapObject. A different reply type throws, which
            // lands in the catch and leaves resultadoLogin null.
            resultadoLogin = (SoapObject) envelope.getResponse();


        } catch (Exception ex) {
            resultadoLogin = null;
        }

    }

    /**
     * Runs cosultarWSDLUsuarios off the main thread and interprets resultadoLogin on the main
     * thread. A rejected login or a failed connection dismisses the loading dialog and shows a
     * message; an accepted login calls entrar.
     */
    private class SegundoPlanoLogin extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            String nit = txtNit.getText().toString().trim();
            String usuario="";
            String pass="";
            // An empty usuarioRecordado means a manual login started from validar; otherwise this
            // is the auto-login started by autoiniciar.
            if(usuarioRecordado.equals("")){
                usuario = txtUsuario.getText().toString().trim();
                pass = txtClave.getText().toString().trim();

            }else{
                usuario = usuarioRecordado;
                pass = claveRecordada;
            }

            try {
                cosultarWSDLUsuarios(nit,usuario,pass);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                System.out.println("error en Segundo plano Login " + e.getMessage());
            }


            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(resultadoLogin!=null) {
                // In the expected reply, property 1 holds a result whose property 1 is the string
                // "true" on success. Property 2 holds an object whose property 0 is a Base64 JSON
                // user record, e.g. {"guid_cuenta":"..."}, which is parsed into LoginObject.
                SoapObject resultados=(SoapObject)resultadoLogin.getProperty(1);
                System.out.println(resultados.toString());

                boolean loginCorrecto= resultados.getProperty(1).toString().equals("true");
                if(loginCorrecto){
                    SoapObject sUsuario = (SoapObject) resultadoLogin.getProperty(2);
                    String usuarioBase64=sUsuario.getProperty(0).toString();
                    byte[] data = Base64.decode(usuarioBase64,Base64.DEFAULT);
                    String jsonUsuario = new String(data);

                    Gson gson = new Gson();
                    LoginObject login = gson.fromJson(jsonUsuario,LoginObject.class);
                    // Only the account GUID is kept; entrar passes it on as the Requestor extra.
                    requestorNuevo= login.getGuidCuenta();
                    entrar();

                }else{
                    Mensaje.carga.dismiss();
                    Mensaje.ShowMensaje(getApplicationContext(), "Usuario o contraseña incorrecta", 2);
                }
            }else{
                Mensaje.carga.dismiss();
                Mensaje.ShowMensaje(getApplicationContext(), "No se pudo conectar con el servidor", 2);
            }


        }
    }

}
