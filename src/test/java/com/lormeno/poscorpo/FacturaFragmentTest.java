/*
 * Drives the invoicing screen: building a cart from search, quick buttons and a free-form product,
 * looking up buyer NITs, certifying, printing and messaging a sale, selling fuel by amount, and
 * refusing or rejecting a sale. Cart contents live in the static Carrito, so tests check it
 * directly. They also check the total and the Facturar button, which is disabled while a
 * certification is under way.
 */
package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entidades.Carrito;

import utilidades.ConexionSQLHelper;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class FacturaFragmentTest extends PruebaBase {

    /**
     * Taps the search row at posicion, types the quantity into the dialog that opens, and accepts
     * it.
     */
    static void venderDesdeBusqueda(MainActivity main, int posicion, String cantidad) {
        fila(main.findViewById(R.id.recyclerProductosBusqueda), posicion).performClick();
        Dialog dialogo = ultimoDialogo();
        escribir(dialogo, R.id.txtCantidad, cantidad);
        dialogo.findViewById(R.id.btnAceptar).performClick();
    }

    @Test
    public void carritoConBusquedaYProductoLibreSumaElTotal() {
        guardarProducto("A01", "Aceite", "25.50", 0, 1);
        guardarProducto("F01", "Filtro", "40", 0, 1);
        MainActivity main = entrar();
        main.findViewById(R.id.btnBuscarProducto).performClick();
        idle();
        venderDesdeBusqueda(main, 0, "1");
        venderDesdeBusqueda(main, 1, "1.1");
        main.findViewById(R.id.btregresar).performClick();
        idle();
        main.findViewById(R.id.btnProductoLibre).performClick();
        idle();
        ProductoSinRegistrarFragment libre = (ProductoSinRegistrarFragment)
                main.getSupportFragmentManager().findFragmentByTag("Dialogo Producto Libre");
        escribir(libre.getView(), R.id.txtDescripcion, "Lavado");
        escribir(libre.getView(), R.id.txtPrecio, "15");
        escribir(libre.getView(), R.id.txtCantidad, "0.1");
        libre.getView().findViewById(R.id.btnAceptar).performClick();
        idle();
        RecyclerView venta = main.findViewById(R.id.recyclerVenta);
        // Three lines total 69.55, which is 40 × 1 + 25.50 × 1.1 + 15 × 0.1 = 40 + 28.05 + 1.50,
        // so search row 0 is the 40 product and row 1 the 25.50 one; the quantities keep their
        // decimal form.
        assertEquals(3, venta.getAdapter().getItemCount());
        assertEquals("1.1", texto(fila(venta, 1), R.id.txtCantidad));
        assertEquals("0.1", texto(fila(venta, 2), R.id.txtCantidad));
        assertEquals("Q. 69.55", texto(main.findViewById(android.R.id.content), R.id.txtTotal));
    }

    @Test
    public void consultaDeNitConocidoYDesconocido() {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "");
        MainActivity main = entrar();
        TextView nombre = main.findViewById(R.id.txtNombreCliente);
        escribir(main, R.id.txtNitCliente, "5555555");
        main.findViewById(R.id.btnBuscarNit).performClick();
        // The answer arrives later, so the test polls the name field; a found NIT is also stored
        // in Carrito.nit.
        esperar(() -> nombre.getText().toString().equals("JUAN PEREZ LOPEZ"));
        assertEquals("5555555", Carrito.nit);
        escribir(main, R.id.txtNitCliente, "999");
        main.findViewById(R.id.btnBuscarNit).performClick();
        esperar(() -> nombre.getText().toString().equals("NIT no encontrado"));
    }

    @Test
    public void facturarCertificaImprimeYEnviaElMensaje() throws Exception {
        ByteArrayOutputStream impresora = emparejarImpresora("PT-210");
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "PT-210");
        guardarProducto("A01", "Aceite", "25.50", 3, 1);
        MainActivity main = entrar();
        // Each tap adds the 25.50 product once, so two taps give 51.00.
        main.findViewById(R.id.btnPrincipal1).performClick();
        main.findViewById(R.id.btnPrincipal1).performClick();
        assertEquals("Q. 51.00", texto(main.findViewById(android.R.id.content), R.id.txtTotal));
        main.findViewById(R.id.btnFacturar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtExito) != null);
        Dialog exito = ShadowDialog.getLatestDialog();
        String mensaje = texto(exito.findViewById(android.R.id.content), R.id.txtExito);
        String[] partes = mensaje.split("\n");
        assertEquals("DOCUMENTO GENERADO CON ÉXITO", partes[0]);
        String ticket = impreso(impresora);
        assertTrue(ticket, ticket.contains("Serie: " + partes[2]) && ticket.contains("Numero: " + partes[4])
                && ticket.contains("Autorizacion: " + partes[6]) && ticket.contains("TOTAL: Q. 51.00"));

        // Accepting with a phone number sends exactly one message carrying the authorization. The
        // cart then empties, the total resets and Facturar is enabled again.
        int enviados = servidor.mensajes().size();
        escribir(exito, R.id.txtTelefono, "50212345678");
        exito.findViewById(R.id.btnAceptar).performClick();
        esperar(() -> servidor.mensajes().size() == enviados + 1);
        assertTrue(servidor.mensajes().get(enviados).contains(partes[6]));
        assertTrue(Carrito.productos.isEmpty());
        assertEquals("Q. 0.00", texto(main.findViewById(android.R.id.content), R.id.txtTotal));
        assertTrue(main.findViewById(R.id.btnFacturar).isEnabled());
    }

    @Test
    public void combustibleVendidoPorMontoCertificaElTotalDelCarrito() throws Exception {
        ByteArrayOutputStream impresora = emparejarImpresora("PT-210");
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "PT-210");
        guardarProducto("D01", "Diesel", "28.10", 0, 4);
        MainActivity main = entrar();
        main.findViewById(R.id.btnBuscarProducto).performClick();
        idle();
        // The 100 typed is an amount: 100 / 28.10 is 3.5587..., printed as 3.559 units, while the
        // total stays 100.00.
        venderDesdeBusqueda(main, 0, "100");
        main.findViewById(R.id.btregresar).performClick();
        idle();
        assertEquals("Q. 100.00", texto(main.findViewById(android.R.id.content), R.id.txtTotal));
        main.findViewById(R.id.btnFacturar).performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.txtExito) != null);
        String ticket = impreso(impresora);
        assertTrue(ticket, ticket.contains("3.559 Diesel") && ticket.contains("TOTAL: Q. 100.00"));
    }

    @Test
    public void sinDatosOSinProductosNoSeEnviaNada() {
        guardarProducto("A01", "Aceite", "25.50", 3, 1);
        MainActivity main = entrar();
        main.findViewById(R.id.btnPrincipal1).performClick();
        // Without a settings row the click stops at a toast. The settings are then saved and
        // reloaded into the static field so the second click reaches the empty-cart check.
        main.findViewById(R.id.btnFacturar).performClick();
        assertEquals("No existen datos de certificacion", ultimoToast());
        Carrito.productos.clear();
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "");
        LoginActivity.datosCertificacion = leerEmisor();
        Dialog antes = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.btnFacturar).performClick();
        assertEquals("No hay productos para facturar", ultimoToast());
        // No dialog opens for an empty cart, and the button stays enabled.
        assertSame(antes, ShadowDialog.getLatestDialog());
        assertTrue(main.findViewById(R.id.btnFacturar).isEnabled());
    }

    @Test
    public void documentoRechazadoMuestraElMotivoYPermiteReintentar() {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "");
        guardarProducto("A01", "Aceite", "25.50", 3, 1);
        MainActivity main = entrar();
        // The settings now hold a requestor that the certifier does not know for this NIT.
        new ConexionSQLHelper(main).getWritableDatabase().execSQL("update tbl_certificacion set clave = 'OTRO'");
        LoginActivity.datosCertificacion = leerEmisor();
        main.findViewById(R.id.btnPrincipal1).performClick();
        main.findViewById(R.id.btnFacturar).performClick();
        // The button is disabled while the request runs and enabled again once the rejection comes
        // back.
        assertFalse(main.findViewById(R.id.btnFacturar).isEnabled());
        esperar(() -> main.findViewById(R.id.btnFacturar).isEnabled());
        // The toast carries the certifier's reason, and the cart keeps its product so the sale can
        // be retried.
        assertEquals("El Requestor no es el del emisor 12345678", ultimoToast());
        assertEquals(1, Carrito.productos.size());
    }
}
