/*
 * Collects and stores the issuer and establishment settings: tax number, requestor, names,
 * address, payment-type switches, QR flag, printer and logo, all kept in the SQLite table
 * tbl_certificacion. When the view is built, the form is filled from the shared
 * LoginActivity.datosCertificacion record if there is one. Otherwise it is filled from a text file
 * in Downloads, and if that read fails, only requestor and NIT come from the fragment arguments.
 * Saving inserts or updates the row, reloads the shared record and then sends a SOAP query whose
 * reply is handed on for the phrase data. A second SOAP query copies establishment details into
 * the form, and a logo picked from the gallery is re-saved as a JPEG in app storage.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

import utilidades.ConexionSQLHelper;
import utilidades.DatosCertificacion;

public class DatosFragment  extends Fragment {
    /**
     * Argument keys: param1 carries the NIT and param2 the requestor, as written by newInstance
     * and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Last bitmap decoded from a picked image; it is what saveImageToStorage writes out.
     */
    Bitmap imagenLogoGuardar;
    Switch switchBAC,switchVisaNET,switchQR;
    /**
     * Values taken from the arguments. They are used only when there is no shared record and the
     * Downloads file could not be read.
     */
    private String nitNuevo, requestorNuevo;

    EditText txtNombreComercial,txtNit,
             txtRequestor,txtDireccion,
            txtRazonSocial ,txtCodigoEstablecimiento,
            txtDepartamento ,txtMunicpio ,txtFrase ,
            txtFraseRetencion,txtBombas,
            txtExtraInferior, txtExtraSuperior,
            txtEscenario;

    TextView txtImpresora;
    ImageButton btnImagen;
    LinearLayout btnAgregar,btnCerrar,btnConsultar;
    private ActivityResultLauncher<Intent> launcher;
    /**
     * imagenDireccion is the logo location written to the "imagen" column and is left empty until
     * a logo is loaded or picked. IDACTUAL is the id of the record being edited, or -1. A non-null
     * editarDatos puts the fragment in edit mode, so registrarSede updates that row instead of
     * inserting.
     */
    String imagenDireccion=""; int IDACTUAL = -1; DatosCertificacion editarDatos;
    private static final String IMAGE_FILE_NAME = "logo_emisor.jpg";

    public DatosFragment() {}

    /**
     * Note the argument order: the requestor goes under ARG_PARAM2 and the NIT under ARG_PARAM1,
     * so onCreate must read them back with the same keys.
     */
    public static DatosFragment newInstance(String requestor, String nit) {
        DatosFragment fragment = new DatosFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM2, requestor);
        args.putString(ARG_PARAM1, nit);
        fragment.setArguments(args);
        return fragment;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            requestorNuevo = getArguments().getString(ARG_PARAM2);
            nitNuevo = getArguments().getString(ARG_PARAM1);
            System.out.println("el requestor recibido");

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_datos, container, false);
        try {
            init(v);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return v;
    }

    /**
     * Binds every view and wires the listeners. It then fills the form from one of three sources
     * in priority order: the shared record, the Downloads file, then the arguments.
     */
    public void init(View v) throws InterruptedException {
        txtRequestor = v.findViewById(R.id.txtRequestor);
        txtNit = v.findViewById(R.id.txtNIT);
        txtNombreComercial=v.findViewById(R.id.txtNombreComercial);
        txtDireccion = v.findViewById(R.id.txtDireccion);
        txtRazonSocial = v.findViewById(R.id.txtRazonSocial);
        txtCodigoEstablecimiento = v.findViewById(R.id.txtEstablecimientoCodigo);
        txtDepartamento = v.findViewById(R.id.txtDepartamento);
        txtMunicpio = v.findViewById(R.id.txtMunicipio);
        txtFrase = v.findViewById(R.id.txtFrase);
        txtEscenario = v.findViewById(R.id.txtEscenario);
        txtFraseRetencion = v.findViewById(R.id.txtFraseRetencion);
        txtBombas = v.findViewById(R.id.txtBombas);
        txtExtraInferior = v.findViewById(R.id.txtTextoExtraAbajo);
        txtExtraSuperior = v.findViewById(R.id.txtTextoExtraArriba);
        txtImpresora=v.findViewById(R.id.txtImpresora);
        switchBAC=v.findViewById(R.id.switchBAC);
        // The BAC and VisaNET switches exclude each other: a click on one unchecks the other. The
        // listener reads switchVisaNET only when clicked, by which time it has been assigned
        // below.
        switchBAC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchVisaNET.setChecked(false);
            }
        });
        switchVisaNET=v.findViewById(R.id.switchVisaNET);
        switchVisaNET.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                switchBAC.setChecked(false);
            }
        });
        switchQR= v.findViewById(R.id.switchQR);
        txtImpresora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BTPopUpFragment mPopup = new BTPopUpFragment();
                // The listener is registered under the key "result" with this fragment as
                // lifecycle owner before the dialog is shown. A result bundle is therefore
                // received only while this fragment is active.
                getParentFragmentManager().setFragmentResultListener("result", DatosFragment.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String requestKey, Bundle result) {
                        String action = result.getString("action");
                        if (action != null) {
                            if (action.equals("myMethod")) {
                            }
                        }
                        // Only a non-null "impresora" string changes the printer label. A result
                        // without it leaves the current text.
                        String impresoraElegida = result.getString("impresora");
                        if(impresoraElegida!=null){
                            txtImpresora.setText(impresoraElegida);
                        }
                    }
                });

                mPopup.show(getParentFragmentManager(), "Dialogo BlueTooth");
            }
        });
        btnImagen=v.findViewById(R.id.imgbtnSeleccionar);
        btnImagen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cargarImagen();
            }
        });
        btnAgregar =v.findViewById(R.id.btnAgregar);
        btnAgregar.setOnClickListener(view -> {
            try {
                registrarSede();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        });
        btnCerrar =v.findViewById(R.id.btnCerrarSesion);
        // Logging out deletes every row of tbl_users, opens LoginActivity and finishes the host
        // activity, so Back does not return here.
        btnCerrar.setOnClickListener(view -> {
            try{
                ConexionSQLHelper conn = new ConexionSQLHelper(getActivity().getApplicationContext());
                SQLiteDatabase db = conn.getWritableDatabase();
                String delete = "    Delete from tbl_users";
                db.execSQL(delete);
                Intent i = new Intent(getActivity().getApplicationContext(), LoginActivity.class);
                startActivity(i);
                getActivity().finish();
            }catch (Exception e){
                e.printStackTrace();
            }
        });

        btnConsultar =v.findViewById(R.id.btnConsultar);
        btnConsultar.setOnClickListener(view -> {
            System.out.println("CLICK EN CONSULTAR ESTABLECIMIENTO");
                consultarEstablecimiento();
        });
        // Edit mode: the shared record loaded at login supplies all field values, and its id is
        // kept for the later update.
        if (LoginActivity.datosCertificacion!=null){
            editarDatos= LoginActivity.datosCertificacion;
            IDACTUAL=editarDatos.getId();
            Toast.makeText(getActivity().getApplicationContext(),
                    "ID ACUTAL = "+IDACTUAL,Toast.LENGTH_SHORT).show();
            txtRequestor.setText(editarDatos.getRequestor().trim());
            txtNit.setText(editarDatos.getNit().trim());
            txtNombreComercial.setText(editarDatos.getNombreComercial().trim());
            txtDireccion.setText(editarDatos.getDireccion().trim());
            txtRazonSocial.setText((""+editarDatos.getRazonSocial()).trim());
            txtCodigoEstablecimiento.setText(editarDatos.getCodigoEstablecimiento().trim());
            txtDepartamento.setText(editarDatos.getDepartamento().trim());
            txtMunicpio.setText(editarDatos.getMunicipio().trim());
            txtFraseRetencion.setText(editarDatos.getRegimen().trim());
            txtBombas.setText(editarDatos.getNumBombas().trim());
            txtExtraSuperior.setText(editarDatos.getTextoExtraSuperior());
            txtExtraInferior.setText(editarDatos.getTextoExtraInferior());
            if(editarDatos.getImpresora()!=null)
                txtImpresora.setText(editarDatos.getImpresora().trim());
             // performClick toggles the switch and also runs its listener, which unchecks the
             // other switch. Code 1 maps to VisaNET and 2 to BAC, the same mapping
             // calcularTipoCobro uses when saving; any other code leaves both switches alone.
             switch (editarDatos.getTipoCobro()){
                case 1:
                    switchVisaNET.performClick();
                    break;
                case 2:
                    switchBAC.performClick();
                    break;
            }
            if(editarDatos.getImprimirQR()==1)
                switchQR.setChecked(true);
                try {

                    String path= editarDatos.getLogo().replace("file://", "");
                    System.out.println("456 direccion guardada = " + path);


                    // Cargar y mostrar la imagen
                    File imageFile = getFileFromPath(path);
                    if (imageFile != null) {
                        System.out.println("el file existe");
                        Uri logouri = Uri.fromFile(imageFile);
                        btnImagen.setImageURI(logouri);
                        Glide.with(btnImagen.getContext()).load(logouri).fitCenter().into(btnImagen);
                        // When the logo loads, imagenDireccion becomes its file URI, so saving
                        // without picking a new image writes the same logo back.
                        imagenDireccion=logouri.toString();
                    }else {
                        System.out.println("datos editar el file no existe 456");
                    }
                } catch (Exception e) {
                    System.out.println("error al cargar la imagen: "+e.toString());
                }

        }else{
               // Without a shared record, the Downloads file is tried first; only if reading it
               // fails are the requestor and NIT from the arguments shown.
               if(!readFile()){
                   txtRequestor.setText(requestorNuevo);
                   txtNit.setText(nitNuevo);
               }
        }
    }




    /**
     * Reads the file line by line and passes each line and its zero-based index to
     * setearArchivoLeido. It returns true when every line was read and false on any exception,
     * including a missing file. When the stream was opened, the finally block returns leido, so a
     * close failure after a full read still yields true.
     */
    public boolean readFile() {
        System.out.println("readFile 123");
        File file = new File(Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS, MainActivity.ARCHIVO_NAME);
        FileInputStream fis = null;
        int lineNumber=0;
        boolean leido=false;
        try {
            fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            StringBuilder sb = new StringBuilder();
            String line;
            // sb gathers the text but is not used afterwards; the fields are set line by line as
            // they arrive.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line).append("\n");
                setearArchivoLeido(lineNumber,line);
                lineNumber++;
            }
            leido=true;
            return true;
        }
        catch (Exception e) {
            return false;
        }
        finally {
            if (fis != null) {
               try{
                   fis.close();
                   return leido;
               }catch (Exception e){
                   // Tras una lectura completa, un fallo al cerrar no cambia el resultado
                   return leido;
               }

            }
        }
    }

    /**
     * Only odd indices 1 to 27 carry values, each going to one field. For example, index 3 is the
     * NIT and index 5 the requestor. Even indices and any beyond 27 fall to the default branch and
     * change nothing.
     */
    public void setearArchivoLeido(int lineNumber, String fila){
        switch(lineNumber) {
            case 1:
                txtCodigoEstablecimiento.setText(fila.trim());
                break;
            case 3:
                txtNit.setText(fila.trim());
                break;
            case 5:
                txtRequestor.setText(fila.trim());
                break;
            case 7:
                txtRazonSocial.setText(fila.trim());
                break;
            case 9:
                txtNombreComercial.setText(fila.trim());
                break;
            case 11:
                txtDireccion.setText(fila.trim());
                break;
            case 13:
                txtMunicpio.setText(fila.trim());
                break;
            case 15:
                txtDepartamento.setText(fila.trim());
                break;
            case 17:
                txtFrase.setText(fila.trim());
                break;
            case 19:
                txtEscenario.setText(fila.trim());
                break;
            case 21:
                txtFraseRetencion.setText(fila.trim());
                break;
            case 23:
                // The printer line is applied only when it equals one fixed printer name, ignoring
                // case; any other value leaves the label as it is.
                if (fila.trim().equalsIgnoreCase("Impresora Sunmi V2"))
                    txtImpresora.setText(fila.trim());
                break;
            case 25:
                txtExtraSuperior.setText(fila.trim());
                break;
            case 27:
                txtExtraInferior.setText(fila.trim());
                break;
            default:
                System.out.println("entra al default de datos fragment");
        }

    }


    /**
     * Opens a chooser for picking an image from external media, using request code 10.
     */
    public void cargarImagen() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

        intent.setFlags ( Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setFlags ( Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(Intent.createChooser(intent, "Abrir con:"), 10);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
            // Only the result code is checked, so any OK result delivered here is handled as a
            // picked image.
            if (resultCode == Activity.RESULT_OK) {
                Uri imageUri = data.getData();
                btnImagen.setImageURI(imageUri);
                Glide.with(btnImagen.getContext()).load(imageUri).fitCenter().into(btnImagen);

                // The picked image is copied into the app's own pictures folder so that the stored
                // path does not depend on the picker's content URI. imagenDireccion becomes that
                // absolute path; a file that is not an image, or a failed write, leaves it as it was.
                imagenLogoGuardar = getBitmapFromUri(imageUri);
                String guardada = imagenLogoGuardar == null ? null : saveImageToStorage(imagenLogoGuardar);
                if (guardada != null) imagenDireccion = guardada;
                System.out.println("imagenDireccion123 = " + imagenDireccion);
            }
    }

    /**
     * Decodes the image behind a content URI through the ContentResolver. It returns null on an
     * I/O error, and BitmapFactory also yields null when the data cannot be decoded.
     */
    public Bitmap getBitmapFromUri(Uri imageUri) {
        try {
            // Obtiene un InputStream para la imagen a través del ContentResolver
            InputStream inputStream = getActivity().getContentResolver().openInputStream(imageUri);

            // Decodifica el InputStream en un objeto Bitmap
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);

            // Cierra el InputStream
            inputStream.close();

            return bitmap;
        } catch (IOException e) {
            // Maneja cualquier error de E/S
            e.printStackTrace();
            return null;
        }
    }

    // Método para obtener un File a partir de su ruta en el sistema de archivos
    public File getFileFromPath(String path) {
        // A path that does not exist gives null, which callers treat as "no logo".
        File file = new File(path);
        if (file.exists()) {
            return file;
        } else {
            return null;
        }
    }

    /**
     * Replaces the logo file. In edit mode an earlier logo file is deleted first; a null logo
     * becomes the text "null" through the concatenation and is skipped. The new bitmap is then
     * written as a full-quality JPEG under the app's external pictures folder, and the method
     * returns its absolute path, or null on an I/O error.
     */
    private String saveImageToStorage(Bitmap imageBitmap) {
        File storageDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // Verifica si existe una imagen previa
        if (editarDatos!=null){
            if(!(""+editarDatos.getLogo()).equals("null")){
                File imagePrevia = new File(editarDatos.getLogo().replace("file://", ""));
                System.out.println("la dirección de la imagen es = "+imagePrevia.getAbsolutePath());
                if (imagePrevia.exists()) {
                    // Borra la imagen previa si existe
                    System.out.println("debería borrar la imagen");
                    imagePrevia.delete();
                }else
                    System.out.println("no encontró el archivo y no lo borró");
                if(imagePrevia.exists())
                    System.out.println("sigue existiendo la imagen xd 456");
                else
                    System.out.println("ya no existe la imagen 456");

            }

        }

        // Genera un nombre único para la imagen
        String imageName = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";


        // The name is "IMG_" plus the current time to the second and ".jpg", so two saves within
        // the same second write to the same file.
        File imageFile = new File(storageDir, imageName);

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);

            // Comprime la imagen en formato JPEG con una calidad del 100%

            imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
            // Devuelve la ruta absoluta de la imagen para almacenarla en la base de datos
            return imageFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Builds one row from the trimmed field texts and writes it with update or insert. It then
     * reloads the shared record and asks the server for the phrase data. The row also gets the
     * fixed value "GEN" for afiliacionIVA, tipo_cobro from the switches, and qrImprimir as 0 or 1.
     */
    public void registrarSede() throws InterruptedException {
        ConexionSQLHelper conn = new ConexionSQLHelper(getActivity().getApplicationContext());
        SQLiteDatabase db = conn.getWritableDatabase();
        ContentValues valores = new ContentValues();
        valores.put("nitEmisor",""+txtNit.getText().toString().trim());
        valores.put("clave", ""+txtRequestor.getText().toString().trim());
        valores.put("estabCodigo",""+txtCodigoEstablecimiento.getText().toString().trim());
        valores.put("afiliacionIVA","GEN");
        valores.put("razonSocial", ""+txtRazonSocial.getText().toString().trim());
        valores.put("nombreComercial", ""+txtNombreComercial.getText().toString().trim());
        valores.put("direccion", ""+txtDireccion.getText().toString().trim());
        valores.put("municipio", ""+txtMunicpio.getText().toString().trim());
        valores.put("departamento",""+txtDepartamento.getText().toString().trim());
        valores.put("municipio",""+txtMunicpio.getText().toString().trim());
        valores.put("frase",""+txtFrase.getText().toString().trim());
        valores.put("escenario",""+txtEscenario.getText().toString().trim());
        valores.put("municipio",""+txtMunicpio.getText().toString().trim());
        valores.put("regimen",""+txtFraseRetencion.getText().toString().trim());
        valores.put("bombas",""+txtBombas.getText().toString().trim());
        valores.put("impresion_bluetooth",""+txtImpresora.getText().toString().trim());
        valores.put("texto_superior",""+txtExtraSuperior.getText().toString().trim());
        valores.put("texto_inferior",""+txtExtraInferior.getText().toString().trim());
        int tipo_cobro=calcularTipoCobro();
        System.out.println("agregar tipo de Cobro tipo = "+tipo_cobro);
        valores.put("tipo_cobro",tipo_cobro);
        valores.put("qrImprimir",0);
        if(switchQR.isChecked())
            valores.put("qrImprimir",1);

        // The image column is written only when a logo path is known. An update with no logo
        // therefore keeps whatever the column already holds.
        if (!this.imagenDireccion.trim().isEmpty()){
            valores.put("imagen", imagenDireccion.trim());
        }


        // In edit mode the row whose id matches the record is updated; otherwise a new row is
        // inserted and the toast shows the id that insert returns.
        if(editarDatos!=null){
            String[] condicion = {""+editarDatos.getId()};
            // Actualiza el registro existente con los nuevos valores
            int actualizado = db.update("tbl_certificacion", valores, "id=?", condicion);
            Toast.makeText(getActivity().getApplicationContext(), "  UPDATE = " + actualizado, Toast.LENGTH_SHORT).show();
        }else {
            Long idResultante = db.insert("tbl_certificacion", "Id", valores);
            Toast.makeText(getActivity().getApplicationContext(), "Id Registro = " + idResultante, Toast.LENGTH_SHORT).show();
        }
        System.out.println("deberia inicializar el datos Certificacion: ");
        // The shared record is rebuilt from the database through the still-open helper, and
        // editarDatos points at it, so a later save updates the same row instead of inserting
        // again.
        LoginActivity.datosCertificacion= DatosCertificacion.llenarArregloCertificacion(conn);
        editarDatos = LoginActivity.datosCertificacion;
        db.close();
        Thread.sleep(100);
        mostrarOcultarPagoTarjeta();
        consultarFrases();
    }


    public void mostrarOcultarPagoTarjeta(){
        MainActivity.mostrarOcultarPagoTarjeta();
    }



    /**
     * Sends a SYSTEM_REQUEST whose Data1 selects the phrase query. The requestor fills both
     * Requestor and User, and the NIT fills both Entity and Data2, all XML-escaped. A successful
     * reply body goes to ConsultarFrases together with this fragment; failures and unsuccessful
     * codes are only logged.
     */
    public void consultarFrases() {
        String nit=escaparXml(txtNit.getText().toString().trim());
        String requestor=escaparXml(txtRequestor.getText().toString().trim());
        String xmlBody="<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n" +
                "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www" +
                ".w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap" +
                ".org/soap/envelope/\">\r\n" +
                "  <soap:Body>\r\n" +
                "    <RequestTransaction xmlns=\"http://www.fact.com" +
                ".mx/schema/ws\">\r\n" +
                "      <Requestor>"+requestor+"</Requestor>\r\n" +
                "      <Transaction>SYSTEM_REQUEST</Transaction>\r\n" +
                "      <Country>GT</Country>\r\n" +
                "      <Entity>"+nit+"</Entity>\r\n" +
                "      <User>"+requestor+"</User>\r\n" +
                "      <UserName>ADMINISTRADOR</UserName>\r\n" +
                "      <Data1>MINIRTUFRFASES_QUERY_JSON</Data1>\r\n" +
                "      <Data2>"+nit+"</Data2>\r\n\r\n" +
                "      <Data3></Data3>\r\n" +
                "    </RequestTransaction>\r\n" +
                "  </soap:Body>\r\n" +
                "</soap:Envelope>";

        ClienteHTTP clienteHTTP = new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response)throws IOException {
                if (response.isSuccessful()) {
                    String resp=response.body().string();
                    System.out.println(resp+" -respuesta frases");
                    new ConsultarFrases(resp,DatosFragment.this);
                }
            }
        }, xmlBody,getActivity().getApplicationContext());
        clienteHTTP.execute();
    }


    /**
     * Stores the received phrase, scenario, business name and regime only in the shared
     * LoginActivity.datosCertificacion; the form fields and the database are not touched. The
     * shared record must be non-null when this runs.
     */
    public void resultadoFrasesConsultadas(String frase,String escenario,String razonSocial,String regimen){
        System.out.println("frases y escenarios recibidos luego del do it in background = "+frase+ "   "+escenario+ "    "+regimen);
        LoginActivity.datosCertificacion.setFrase(frase);
        LoginActivity.datosCertificacion.setEscenario(escenario);
        LoginActivity.datosCertificacion.setRazonSocial(razonSocial);
        LoginActivity.datosCertificacion.setRegimen(regimen);
    }




/**
 * Queries the establishment by NIT and establishment code, sent as a one-element JSON array in
 * Data2. On success, name, address, municipality and department from the reply replace the form
 * fields.
 */
public void consultarEstablecimiento(){
    System.out.println("llama a consultar establecimientos");
    String xmlBody="<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
            "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n" +
            "  <soap:Body>\n" +
            "    <RequestTransaction xmlns=\"http://www.fact.com.mx/schema/ws\">\n" +
            "      <Requestor>"+escaparXml(txtRequestor.getText().toString().trim())+"</Requestor>\n" +
            "      <Transaction>SYSTEM_REQUEST</Transaction>\n" +
            "      <Country>GT</Country>\n" +
            "      <Entity>"+escaparXml(txtNit.getText().toString().trim())+"</Entity>\n" +
            "      <User>"+escaparXml(txtRequestor.getText().toString().trim())+"</User>\n" +
            "      <UserName>ADMINISTRADOR</UserName>\n" +
            "      <Data1>ESTABLECIMIENTO_QUERY_JSON</Data1>\n" +
            "      <Data2>[\n" +
            "  {\n" +
            "    \"numero_nit\": \""+escaparXml(txtNit.getText().toString().trim())+"\",\n" +
            "    \"id_establecimiento\": \""+escaparXml(txtCodigoEstablecimiento.getText().toString().trim())+"\"\n" +
            "  }\n" +
            "]\n</Data2>\n" +
            "\n" +
            "      <Data3></Data3>\n" +
            "    </RequestTransaction>\n" +
            "  </soap:Body>\n" +
            "</soap:Envelope>";

            ClienteHTTP clienteHTTP = new ClienteHTTP(LoginActivity.urlCertificacion, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response)throws IOException {
                    if (response.isSuccessful()) {


                        String respuesta=response.body().string();
                        int status=response.code();
                        // Any body without the literal "<Result>false</Result>" and with a
                        // ResponseData1 element is treated as a success and parsed.
                        if(!respuesta.contains("<Result>false</Result>") && respuesta.contains("<ResponseData1>")){
                            System.out.println("status=" + status+ "el response = " + respuesta + "**");

                            // The JSON is the text between the first <ResponseData1> and the
                            // following </ResponseData1>. For example,
                            // "...<ResponseData1>[{...}]</ResponseData1>..." leaves "[{...}]" in
                            // split2[0].
                            String [] split1=respuesta.split("<ResponseData1>");
                            System.out.println("el split1[]\n"+split1[1]);

                            String [] split2=split1[1].split("</ResponseData1>");
                            System.out.println("el split2[]\n"+split2[0]);

                            try {
                                // Only the first object of the array is read. A missing key or an
                                // empty array throws JSONException, which is logged, and the form
                                // stays unchanged.
                                JSONArray  jsonArray= new JSONArray(split2[0]);

                                String nombreComercial=jsonArray.getJSONObject(0).get("Nombre").toString().trim();
                                String direccion=jsonArray.getJSONObject(0).get("Direccion").toString().trim();
                                String municipio=jsonArray.getJSONObject(0).get("Municipio").toString().trim();
                                String departamento=jsonArray.getJSONObject(0).get("Departamento").toString().trim();

                                System.out.println("Departamento = "+departamento);

                                try {
                                    // The view updates are posted through runOnUiThread so they
                                    // run on the main thread. If the fragment has no activity by
                                    // then, the exception is caught and logged.
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            System.out.println("Abriendo fragment con el detalle");
                                            txtNombreComercial.setText(nombreComercial);
                                            txtDireccion.setText(direccion);
                                            txtMunicpio.setText(municipio);
                                            txtDepartamento.setText(departamento);
                                        }
                                    });
                                }catch (Exception e){
                                    System.out.println("exception in datos fragment en consultar establecimientos = "+
                                            e.getMessage());}
                            } catch (JSONException e) {
                                e.printStackTrace();
                                System.out.println(e.getMessage());
                            }


                        }else{
                            System.out.println("error en peticion");
                        }

                    }
                }
            }, xmlBody,getActivity().getApplicationContext());
            clienteHTTP.execute();
}


    // Escapa los caracteres especiales de XML en los valores que se envían en la petición
    private static String escaparXml(String texto) {
        // "&" must be replaced first. Otherwise the "&" inside entities added by the later
        // replacements would be escaped again. For example, a<b&c becomes a&lt;b&amp;c.
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }


/**
 * VisaNET gives 1, BAC gives 2 and neither gives 0. VisaNET is tested first, so it wins if both
 * were ever checked.
 */
public int calcularTipoCobro(){
    if(switchVisaNET.isChecked())
        return 1;
    if(switchBAC.isChecked())
     return 2;
    return 0;
    }

}
