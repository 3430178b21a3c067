/*
 * Exercises the emitted-documents screen after a real sale has been certified: the day's list,
 * switching to another date through the calendar dialog, the detail dialog and annulment, and
 * results that reach the fragment from other threads or as error responses. The sale helper fills
 * a seven-slot array with what certification returned; slot 6 is the authorization number shown in
 * the list and in the detail. Crash checks swap the JVM-wide default uncaught-exception handler
 * for a short window and restore it afterwards.
 */
package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CalendarView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import entidades.Carrito;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DoctosEmitidosTest extends PruebaBase {

    /**
     * The caller passes an array with at least seven slots; the first seven values from the
     * certified sale are copied into it, and the method returns once the list has an adapter.
     */
    static MainActivity emitidosConUnaVenta(String[] autorizacion) {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "");
        guardarProducto("A01", "Aceite", "25.50", 3, 1);
        MainActivity main = entrar();
        System.arraycopy(certificarVenta(main), 0, autorizacion, 0, 7);
        abrir(main, R.id.navigation_emitidos);
        esperar(() -> lista(main).getAdapter() != null);
        return main;
    }

    static RecyclerView lista(MainActivity main) {
        return main.findViewById(R.id.recyclerDoctosEmitidos);
    }

    /** The calendar's listener, as a tap on a day reaches it. */
    static CalendarView.OnDateChangeListener oyente(CalendarView calendario) throws Exception {
        // CalendarView keeps its listener in an internal delegate, so that field is read by
        // reflection. The delegate's class chain is then searched upward for the first field typed
        // as OnDateChangeListener, and an AssertionError ends the search if none is found.
        Field delegado = CalendarView.class.getDeclaredField("mDelegate");
        delegado.setAccessible(true);
        Object d = delegado.get(calendario);
        for (Class<?> c = d.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getType() == CalendarView.OnDateChangeListener.class) {
                    f.setAccessible(true);
                    return (CalendarView.OnDateChangeListener) f.get(d);
                }
            }
        }
        throw new AssertionError("sin oyente");
    }

    @Test
    public void listaDeHoyYDeOtroDia() throws Exception {
        String[] autorizacion = new String[7];
        MainActivity main = emitidosConUnaVenta(autorizacion);
        View f = fila(lista(main), 0);
        assertEquals(autorizacion[6], texto(f, R.id.txtAutorizacion));
        assertEquals("CONSUMIDOR FINAL", texto(f, R.id.txtCliente));
        assertEquals("Q. 25.50", texto(f, R.id.txtMonto));

        main.findViewById(R.id.btnNuevo).performClick();
        CalendarView calendario = ultimoDialogo().findViewById(R.id.selfecha);
        RecyclerView.Adapter<?> deHoy = lista(main).getAdapter();
        // Months are zero-based, so 2020, 0, 15 is 15 January 2020; the sale was made today, and
        // the list is replaced with an empty one.
        oyente(calendario).onSelectedDayChange(calendario, 2020, 0, 15);
        esperar(() -> lista(main).getAdapter() != deHoy);
        assertEquals(0, lista(main).getAdapter().getItemCount());
    }

    @Test
    public void detalleAnulacionYDetalleDelAnulado() {
        String[] autorizacion = new String[7];
        MainActivity main = emitidosConUnaVenta(autorizacion);
        fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
        esperar(() -> main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio") != null);
        View detalle = main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio").getView();
        assertEquals("EMITIDO", texto(detalle, R.id.txtEstado));
        assertEquals(autorizacion[6], texto(detalle, R.id.txtAutorizacion));
        // The detail shows the 25.50 sale with three decimals.
        assertEquals("25.500", texto(detalle, R.id.txtTotal));
        View anular = detalle.findViewById(R.id.btnAnularDocumento);
        // Annul stays disabled until the confirmation box is ticked.
        assertFalse(anular.isEnabled());
        detalle.findViewById(R.id.checkBoxAnular).performClick();
        assertTrue(anular.isEnabled());
        anular.performClick();
        esperar(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btnReimprimir) != null
                && texto(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.txtExito)
                        .equals("DOCUMENTO ANULADO CON ÉXITO"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar).performClick();
        detalle.findViewById(R.id.bt_close).performClick();
        idle();

        // Reopening must produce a new dialog view, and for an annulled document ticking the box
        // no longer enables Annul.
        fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
        esperar(() -> main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio") != null
                && main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio").getView() != detalle);
        View anulado = main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio").getView();
        assertEquals("ANULADO", texto(anulado, R.id.txtEstado));
        anulado.findViewById(R.id.checkBoxAnular).performClick();
        assertFalse(anulado.findViewById(R.id.btnAnularDocumento).isEnabled());
    }

    static DoctosEmitidosFragment emitidos(MainActivity main) {
        return (DoctosEmitidosFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static DialogFragment detalle(MainActivity main) {
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio");
    }

    /** What another thread threw while the step ran and for a moment after; null if nothing. */
    static Throwable caidaEnOtroHilo(Runnable paso) {
        Throwable[] caida = {null};
        // The default handler only receives throws from threads that have no handler of their own.
        // It is restored in finally even when the step fails, and a later throw replaces an
        // earlier one in the slot.
        Thread.UncaughtExceptionHandler previo = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((hilo, e) -> caida[0] = e);
        try {
            paso.run();
            // Waits until something is caught or 1500 ms have passed after the step.
            long fin = System.currentTimeMillis() + 1500;
            esperar(() -> caida[0] != null || System.currentTimeMillis() > fin);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previo);
        }
        return caida[0];
    }

    @Test
    public void listaQueLlegaEnOtroHiloCambiaEnElDeLaPantalla() throws Exception {
        MainActivity main = emitidosConUnaVenta(new String[7]);
        int antes = lista(main).getAdapter().getItemCount();
        // The result is handed over on a background thread that is joined. The count must stay the
        // same until the main looper runs, after which the empty list replaces it.
        Thread red = new Thread(() -> emitidos(main).resultadoDocumentoConsultada("[]"));
        red.start();
        red.join();
        assertEquals(antes, lista(main).getAdapter().getItemCount());
        idle();
        assertEquals(0, lista(main).getAdapter().getItemCount());
    }

    @Test
    public void respuestaDeErrorEnLugarDeListaODetalle() throws Exception {
        MainActivity main = emitidosConUnaVenta(new String[7]);
        int antes = lista(main).getAdapter().getItemCount();
        // Port 0 lets the system pick a free port; every request gets a SOAP envelope whose
        // ResponseData1 holds an error text instead of a list or a detail.
        HttpServer otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otro.createContext("/", ex -> {
            byte[] b = ("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<RequestTransactionResponse><RequestTransactionResult><ResponseData><ResponseData1>Documento no "
                    + "encontrado</ResponseData1></ResponseData></RequestTransactionResult></RequestTransactionResponse>"
                    + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        otro.start();
        LoginActivity.urlCertificacion = "http://127.0.0.1:" + otro.getAddress().getPort() + "/";
        try {
            // Both the list query and the detail tap go to that server; no thread may crash, the
            // list keeps its rows and no detail dialog opens.
            assertNull(caidaEnOtroHilo(() -> {
                emitidos(main).consultarDoctos("2024-01-15", "2024-01-15");
                fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
            }));
            assertEquals(antes, lista(main).getAdapter().getItemCount());
            assertNull(detalle(main));
        } finally {
            // Stops the server even when an assertion fails.
            otro.stop(0);
        }
    }

    @Test
    public void detalleConCorchetesYAnulacionConElDetalleCerrado() {
        // Sets the buyer before the sale so the certified document carries a name with square
        // brackets.
        Carrito.nit = "5555555";
        Carrito.nombre = "TALLER [NORTE]";
        MainActivity main = emitidosConUnaVenta(new String[7]);
        fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
        esperar(() -> detalle(main) != null);
        View vista = detalle(main).getView();
        assertEquals("TALLER [NORTE]", texto(vista, R.id.txtNombreCliente));
        vista.findViewById(R.id.checkBoxAnular).performClick();
        // Annul is tapped and the dialog closed right away, so the answer arrives after the detail
        // is gone. That must not crash, and reopening shows ANULADO.
        assertNull(caidaEnOtroHilo(() -> {
            vista.findViewById(R.id.btnAnularDocumento).performClick();
            vista.findViewById(R.id.bt_close).performClick();
        }));
        fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
        esperar(() -> detalle(main) != null && detalle(main).getView() != null);
        assertEquals("ANULADO", texto(detalle(main).getView(), R.id.txtEstado));
    }
}
