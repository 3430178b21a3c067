package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entidades.Carrito;
import entidades.Productos;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorFel;
import utilidades.Categorias;
import utilidades.ConexionSQLHelper;
import utilidades.DatosCertificacion;

/**
 * Points the app at the stub server and clears the app's static state before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {
    static final String NIT_EMISOR = "12345678";
    static final String REQUESTOR = "6F2A9C1E-4B7D-4E21-9A3F-0C5D8B1E7A42";
    static ServidorFel servidor;

    @Before
    public void prepararBase() throws Exception {
        if (servidor == null) {
            servidor = ServidorFel.iniciar(0, new File("stubs/datos"));
        }
        LoginActivity.urlCertificacion = servidor.url() + "/webservicefront/factwsfront.asmx";
        LoginActivity.urlConsultaNIT = servidor.url() + "/getnit/ConsultaNIT.asmx?WSDL";
        LoginActivity.urlWhatsapp = servidor.url() + "/enviarWhatsapp/enviar.php";
        LoginActivity.datosCertificacion = null;
        Carrito.productos.clear();
        Carrito.nit = "";
        Carrito.nombre = "";
        Productos.productosList.clear();
        Productos.productosListPrincipales.clear();
        Productos.productosListFiltrada.clear();
        Categorias.categoriasList.clear();
    }

    /** Runs the main looper until the condition holds; the app answers on other threads. */
    static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 15000;
        while (!condicion.getAsBoolean()) {
            if (System.currentTimeMillis() > fin) {
                throw new AssertionError("la condicion no se cumplio a tiempo");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves the issuer's settings as the Configuración screen saves them, in place of any there. */
    static void guardarEmisor(String nit, String requestor, String frase, String escenario, int tipoCobro, String impresora) {
        ContentValues v = new ContentValues();
        v.put("nitEmisor", nit);
        v.put("clave", requestor);
        v.put("estabCodigo", "1");
        v.put("afiliacionIVA", "GEN");
        v.put("razonSocial", "Distribuidora La Esperanza, S.A.");
        v.put("nombreComercial", "Gasolinera La Esperanza");
        v.put("direccion", "4a avenida 10-20 zona 1");
        v.put("municipio", "Guatemala");
        v.put("departamento", "Guatemala");
        v.put("frase", frase);
        v.put("escenario", escenario);
        v.put("regimen", "");
        v.put("bombas", "2");
        v.put("impresion_bluetooth", impresora);
        v.put("texto_superior", "Bienvenidos");
        v.put("texto_inferior", "Gracias por su compra");
        v.put("tipo_cobro", tipoCobro);
        v.put("qrImprimir", 1);
        SQLiteDatabase db = new ConexionSQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("tbl_certificacion", null, null);
        db.insert("tbl_certificacion", null, v);
    }

    static DatosCertificacion leerEmisor() {
        return DatosCertificacion.llenarArregloCertificacion(new ConexionSQLHelper(RuntimeEnvironment.getApplication()));
    }

    /** Logs in as the local administrator and opens the main screen with the intent the login starts. */
    static MainActivity entrar() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.txtUsuario, "admin");
        escribir(login, R.id.txtClave, "ADMIN_PASSWORD_PLACEHOLDER");
        login.findViewById(R.id.btnIngresar).performClick();
        return Robolectric.buildActivity(MainActivity.class, siguiente(login)).setup().get();
    }

    /** The next screen the activity started, passing over the permission request; null if none. */
    static Intent siguiente(android.app.Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        while (i != null && i.getComponent() == null) {
            i = shadowOf(a).getNextStartedActivity();
        }
        return i;
    }

    /** Waits for the activity to open the given screen and returns the intent that opens it. */
    static Intent esperarPantalla(android.app.Activity a, Class<?> pantalla) {
        Intent[] i = {null};
        esperar(() -> (i[0] = siguiente(a)) != null);
        assertEquals(pantalla.getName(), i[0].getComponent().getClassName());
        return i[0];
    }

    /**
     * Sells one unit of the first quick product, certifies it, closes the success dialog and
     * returns the dialog's lines (serie at 2, numero at 4, autorizacion at 6).
     */
    static String[] certificarVenta(MainActivity main) {
        main.findViewById(R.id.btnPrincipal1).performClick();
        main.findViewById(R.id.btnFacturar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtExito) != null);
        Dialog exito = ShadowDialog.getLatestDialog();
        String[] lineas = ((TextView) exito.findViewById(R.id.txtExito)).getText().toString().split("\n");
        exito.findViewById(R.id.btnAceptar).performClick();
        idle();
        return lineas;
    }

    static MainActivity entrarEn(int item) {
        MainActivity main = entrar();
        abrir(main, item);
        return main;
    }

    /** Picks a bottom-bar item as a user taps it. */
    static void abrir(MainActivity main, int item) {
        main.bottomNavigationView.setSelectedItemId(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row at that position of a list on screen. */
    static View fila(RecyclerView lista, int posicion) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 480, 1600);
        return lista.findViewHolderForAdapterPosition(posicion).itemView;
    }

    static Dialog ultimoDialogo() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void escribir(android.app.Activity a, int id, String texto) {
        ((EditText) a.findViewById(id)).setText(texto);
    }

    static void escribir(View v, int id, String texto) {
        ((EditText) v.findViewById(id)).setText(texto);
    }

    static void escribir(Dialog d, int id, String texto) {
        ((EditText) d.findViewById(id)).setText(texto);
    }

    /** Stores a product as the product form stores it. */
    static void guardarProducto(String codigo, String nombre, String precio, int posicion, int categoria) {
        ContentValues v = new ContentValues();
        v.put("codigo", codigo);
        v.put("nombre", nombre);
        v.put("precioMenor", precio);
        v.put("posicion", posicion);
        v.put("estado", 1);
        v.put("idCategoia", categoria);
        new ConexionSQLHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert("tbl_productos", "id", v);
    }

    /**
     * Pairs a printer with that name and returns what is written to it; the writer blocks until
     * the bytes are read, so a thread reads them as they come.
     */
    static ByteArrayOutputStream emparejarImpresora(String nombre) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice impresora = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(impresora).setName(nombre);
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Collections.singletonList(impresora)));
        InputStream salida = shadowOf(impresora.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getOutputStreamSink();
        ByteArrayOutputStream recibido = new ByteArrayOutputStream();
        Thread lector = new Thread(() -> {
            try {
                for (int b = salida.read(); b >= 0; b = salida.read()) {
                    synchronized (recibido) {
                        recibido.write(b);
                    }
                }
            } catch (IOException e) {
                // the socket was closed
            }
        });
        lector.setDaemon(true);
        lector.start();
        return recibido;
    }

    static String impreso(ByteArrayOutputStream recibido) {
        synchronized (recibido) {
            return new String(recibido.toByteArray(), StandardCharsets.US_ASCII);
        }
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String ultimoToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
