/*
 * Drives the settings screen inside MainActivity: filling it from a file when no row is stored,
 * querying the establishment, saving as insert then update, choosing a logo and a paired printer,
 * and closing the session. Saves go through the Agregar button. They are checked both through the
 * toasts shown and through the tbl_certificacion row that DatosCertificacion later reads, and the
 * login screen must see the same NIT.
 */
package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import utilidades.ConexionSQLHelper;

public class DatosFragmentTest extends PruebaBase {

    /**
     * Clicks save and drains the main looper so any work the click posted has run before the
     * caller checks toasts or the table.
     */
    static void guardarFormulario(MainActivity main) {
        main.findViewById(R.id.btnAgregar).performClick();
        idle();
    }

    @Test
    public void sinRegistroLeeElArchivoYConsultaElEstablecimiento() throws Exception {
        // The file in the external Downloads folder alternates an identical label line with a
        // value line, fourteen values in all; the asserted fields receive the values that follow
        // the labels.
        File descargas = new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS);
        descargas.mkdirs();
        String[] valores = {"1", NIT_EMISOR, REQUESTOR, "Distribuidora La Esperanza, S.A.", "Tienda", "Zona 1", "Mixco",
                "Guatemala", "1", "1", "GEN", "Impresora Sunmi V2", "Bienvenidos", "Vuelva pronto"};
        StringBuilder archivo = new StringBuilder();
        for (String v : valores) {
            archivo.append("Etiqueta\n").append(v).append('\n');
        }
        Files.write(new File(descargas, "datosEmpresa.txt").toPath(), archivo.toString().getBytes(StandardCharsets.UTF_8));
        MainActivity main = entrarEn(R.id.navigation_configuracion);
        assertEquals(NIT_EMISOR, texto(main.findViewById(android.R.id.content), R.id.txtNIT));
        assertEquals(REQUESTOR, texto(main.findViewById(android.R.id.content), R.id.txtRequestor));
        assertEquals("Impresora Sunmi V2", texto(main.findViewById(android.R.id.content), R.id.txtImpresora));
        assertEquals("Vuelva pronto", texto(main.findViewById(android.R.id.content), R.id.txtTextoExtraAbajo));

        // The query result arrives later, so the test polls until the trade name appears before
        // reading address, municipality and department.
        main.findViewById(R.id.btnConsultar).performClick();
        TextView departamento = main.findViewById(R.id.txtDepartamento);
        esperar(() -> texto(main.findViewById(android.R.id.content), R.id.txtNombreComercial).equals("Gasolinera La Esperanza"));
        assertEquals("4a avenida 10-20 zona 1", texto(main.findViewById(android.R.id.content), R.id.txtDireccion));
        assertEquals("Guatemala", texto(main.findViewById(android.R.id.content), R.id.txtMunicipio));
        assertEquals("Guatemala", departamento.getText().toString());
    }

    @Test
    public void guardarInsertaLuegoActualizaYElLoginLoUsa() {
        MainActivity main = entrarEn(R.id.navigation_configuracion);
        escribir(main, R.id.txtNIT, NIT_EMISOR);
        escribir(main, R.id.txtRequestor, REQUESTOR);
        escribir(main, R.id.txtEstablecimientoCodigo, "1");
        escribir(main, R.id.txtBombas, "2");
        // Clicking VisaNet and then BAC leaves only BAC on, and the first save stores tipoCobro 2;
        // the toast shows the new row id.
        Switch visa = main.findViewById(R.id.switchVisaNET);
        Switch bac = main.findViewById(R.id.switchBAC);
        visa.performClick();
        bac.performClick();
        assertFalse(visa.isChecked());
        guardarFormulario(main);
        assertEquals("Id Registro = 1", ultimoToast());
        assertEquals(2, leerEmisor().getTipoCobro());
        // A second save while the row exists updates it instead of inserting, reporting one row
        // changed.
        guardarFormulario(main);
        assertEquals("  UPDATE = 1", ultimoToast());

        // Leaving and returning reloads the form from the stored row, so BAC comes back checked.
        abrir(main, R.id.navigation_factura);
        abrir(main, R.id.navigation_configuracion);
        assertTrue(((Switch) main.findViewById(R.id.switchBAC)).isChecked());
        escribir(main, R.id.txtBombas, "4");
        guardarFormulario(main);
        assertEquals("  UPDATE = 1", ultimoToast());
        // After three saves there is still one row, holding the last bombas value as text.
        Cursor filas = new ConexionSQLHelper(main).getReadableDatabase().rawQuery("select bombas from tbl_certificacion", null);
        assertEquals(1, filas.getCount());
        filas.moveToFirst();
        assertEquals("4", filas.getString(0));

        // A fresh LoginActivity fills its NIT field from the saved settings.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(NIT_EMISOR, texto(login.findViewById(android.R.id.content), R.id.txtNIT));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void elLogoElegidoQuedaGuardado() throws Exception {
        File imagen = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "logo.png");
        Files.write(imagen.toPath(), Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg=="));
        File nota = new File(imagen.getParentFile(), "nota.txt");
        Files.write(nota.toPath(), "no es imagen".getBytes(StandardCharsets.UTF_8));
        MainActivity main = entrarEn(R.id.navigation_configuracion);
        escribir(main, R.id.txtNIT, NIT_EMISOR);
        // A text file is chosen first and the image second, and each pick is answered through the
        // shadow as an OK result carrying the file's URI. Only the final stored logo path is
        // checked, and it must name an existing file.
        for (File elegido : new File[]{nota, imagen}) {
            main.findViewById(R.id.imgbtnSeleccionar).performClick();
            ShadowActivity.IntentForResult pedido = shadowOf(main).getNextStartedActivityForResult();
            shadowOf(main).receiveResult(pedido.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(elegido)));
            idle();
        }
        guardarFormulario(main);
        String logo = leerEmisor().getLogo();
        assertTrue(logo, new File(logo).exists());
    }

    @Test
    public void laImpresoraElegidaVaAlCampo() throws Exception {
        // Pairs a printer named PT-210. The dialog then lists two devices, with Impresora Sunmi V2
        // in the first row, and tapping the second row copies PT-210 into the printer field.
        emparejarImpresora("PT-210");
        MainActivity main = entrarEn(R.id.navigation_configuracion);
        main.findViewById(R.id.txtImpresora).performClick();
        idle();
        BTPopUpFragment dialogo = (BTPopUpFragment) main.getSupportFragmentManager().findFragmentByTag("Dialogo BlueTooth");
        esperar(() -> dialogo.recyclerView.getAdapter() != null);
        RecyclerView lista = dialogo.recyclerView;
        assertEquals(2, lista.getAdapter().getItemCount());
        assertEquals("Impresora Sunmi V2", texto(fila(lista, 0), R.id.txtDispositivo));
        fila(lista, 1).performClick();
        idle();
        assertEquals("PT-210", texto(main.findViewById(android.R.id.content), R.id.txtImpresora));
    }

    @Test
    public void cerrarSesionVuelveAlLogin() {
        MainActivity main = entrarEn(R.id.navigation_configuracion);
        main.findViewById(R.id.btnCerrarSesion).performClick();
        // Waits until LoginActivity has started; by then the main screen must be finishing.
        esperarPantalla(main, LoginActivity.class);
        assertTrue(main.isFinishing());
    }
}
