package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import entidades.Carrito;

import org.junit.Test;
import org.robolectric.Robolectric;

import utilidades.DatosCertificacion;
import utilidades.Mensaje;

public class ParsersTest extends PruebaBase {

    static DatosCertificacion frases(String respuesta) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        LoginActivity.datosCertificacion = new DatosCertificacion();
        new ConsultarFrases(respuesta, login);
        esperar(() -> LoginActivity.datosCertificacion.getFrase() != null);
        return LoginActivity.datosCertificacion;
    }

    @Test
    public void frasesDeVariasFilasYSinRespuesta() {
        DatosCertificacion d = frases("<r><ResponseData1>[{\"nombre\":\" Hotel Sol \",\"tipo_frase\":\"1\","
                + "\"codigo_escenario\":\"1\",\"Escenario\":\"ISR\"},{\"nombre\":\"Otro\",\"tipo_frase\":\"2\","
                + "\"codigo_escenario\":\"1\",\"Escenario\":\"IVA\u00A0\"}]</ResponseData1></r>");
        assertEquals("1;2", d.getFrase());
        assertEquals("1;1", d.getEscenario());
        assertEquals("Hotel Sol", d.getRazonSocial());
        assertEquals("ISR;IVA", d.getRegimen());

        d = frases("<r><Result>false</Result></r>");
        assertEquals("", d.getFrase());
        assertEquals("", d.getEscenario());
        assertNull(d.getRazonSocial());
    }

    @Test
    public void nitSoloAntesDelNombreYSinElementos() {
        MainActivity main = entrar();
        FacturaFragment factura = (FacturaFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        Mensaje.ShowCarga(main);
        new ConsultarNIT("<r><nombre>ANA LOPEZ</nombre><NIT>1234</NIT></r>", factura);
        esperar(() -> "ANA LOPEZ".equals(Carrito.nombre));
        assertNull(Carrito.nit);

        Mensaje.ShowCarga(main);
        new ConsultarNIT("<r><otro>1</otro></r>", factura);
        esperar(() -> Carrito.nombre == null);
        assertNull(Carrito.nit);
        assertEquals("", texto(main.findViewById(android.R.id.content), R.id.txtNombreCliente));
    }

    @Test
    public void nitSinRespuestaCierraLaCarga() {
        MainActivity main = entrar();
        Mensaje.ShowCarga(main);
        new ConsultarNIT("", (FacturaFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
        esperar(() -> !Mensaje.carga.isShowing());
        assertNull(Carrito.nit);
    }
}
