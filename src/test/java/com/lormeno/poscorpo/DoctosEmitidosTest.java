package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CalendarView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class DoctosEmitidosTest extends PruebaBase {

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
        assertEquals("25.500", texto(detalle, R.id.txtTotal));
        View anular = detalle.findViewById(R.id.btnAnularDocumento);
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

        fila(lista(main), 0).findViewById(R.id.cardFactura).performClick();
        esperar(() -> main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio") != null
                && main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio").getView() != detalle);
        View anulado = main.getSupportFragmentManager().findFragmentByTag("Dialogo Datos de Envio").getView();
        assertEquals("ANULADO", texto(anulado, R.id.txtEstado));
        anulado.findViewById(R.id.checkBoxAnular).performClick();
        assertFalse(anulado.findViewById(R.id.btnAnularDocumento).isEnabled());
    }
}
