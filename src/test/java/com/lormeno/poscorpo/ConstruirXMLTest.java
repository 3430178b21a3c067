/*
 * Builds invoice XML from the stored issuer settings and a consumer-final buyer, then checks text
 * fragments for each tax case. The frase and escenario strings saved on the issuer decide the
 * document type and VAT affiliation, the line's category decides extra taxes, and the cambiaria
 * flag adds a payment note. One test feeds the alternate builder and also parses its output to
 * prove it is well-formed.
 */
package com.lormeno.poscorpo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import entidades.Productos;

import java.io.StringReader;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.xml.sax.InputSource;

import parsers.NITConsultado;

public class ConstruirXMLTest extends PruebaBase {

    static Productos linea(int categoria, String cantidad, String precio, String subtotal) {
        Productos p = new Productos();
        p.setNombre("Linea " + categoria);
        p.setIdCategoria(categoria);
        p.setCantVenta(new BigDecimal(cantidad));
        p.setPrecio1(new BigDecimal(precio));
        p.setPrecioSeleccionado(new BigDecimal(precio));
        p.setSubtotal(new BigDecimal(subtotal));
        return p;
    }

    /**
     * Saves the issuer with the given frase and escenario, reloads the static settings so the
     * builder sees them, and builds with a CF buyer; the lines are copied into a new mutable list.
     */
    static String xml(String frase, String escenario, boolean cambiaria, Productos... lineas) throws Exception {
        guardarEmisor(NIT_EMISOR, REQUESTOR, frase, escenario, 0, "");
        LoginActivity.datosCertificacion = leerEmisor();
        NITConsultado cf = new NITConsultado();
        cf.setNit("CF");
        cf.setNombre("CONSUMIDOR FINAL");
        return new ConstruirXML(cambiaria, new ArrayList<>(Arrays.asList(lineas)), cf).getXML();
    }

    static void contiene(String xml, String... partes) {
        for (String parte : partes) {
            assertTrue(parte + " no esta en\n" + xml, xml.contains(parte));
        }
    }

    @Test
    public void contribuyenteGeneralLlevaIva() throws Exception {
        // The price 112 already includes VAT: 112 / 1.12 gives a taxable amount of 100 and 100 ×
        // 0.12 gives 12, while the grand total stays 112.
        contiene(xml("1", "1", false, linea(1, "1", "112", "112")),
                "Tipo=\"FACT\"", "AfiliacionIVA=\"GEN\"", "<dte:MontoGravable>100.0000000</dte:MontoGravable>",
                "<dte:MontoImpuesto>12.0000000</dte:MontoImpuesto>",
                "NombreCorto=\"IVA\" TotalMontoImpuesto=\"12.0000000\"", "<dte:GranTotal>112.00</dte:GranTotal>");
    }

    @Test
    public void lasFrasesDecidenTipoYAfiliacion() throws Exception {
        // Frase 3 yields FPEC with PEQ and no taxes block, and no cfc:Abono appears even though
        // the cambiaria flag is true.
        String pequeno = xml("3", "1", true, linea(1, "2", "50", "100"));
        contiene(pequeno, "Tipo=\"FPEC\"", "AfiliacionIVA=\"PEQ\"", "<dte:Total>100.0000</dte:Total>", "<dte:GranTotal>100.00</dte:GranTotal>");
        assertFalse(pequeno.contains("<dte:Impuestos>"));
        assertFalse(pequeno.contains("cfc:Abono"));
        // Two frases separated by ';' with matching escenarios; the 105 price splits into a
        // taxable 100 and a tax of 5.
        contiene(xml("1;7", "1;1", false, linea(1, "1", "105", "105")),
                "Tipo=\"FAPE\"", "AfiliacionIVA=\"PEE\"", "<dte:Frase TipoFrase=\"7\" CodigoEscenario=\"1\" />",
                "<dte:MontoGravable>100.0000000</dte:MontoGravable>", "<dte:MontoImpuesto>5.0000000</dte:MontoImpuesto>");
    }

    @Test
    public void hospedajeSumaSuImpuestoAlTotal() throws Exception {
        // Category 5 adds the lodging tax line; its asserted 10 stays inside the 122 line total,
        // which is also the grand total.
        contiene(xml("1", "1", false, linea(5, "1", "122", "122")),
                "<dte:NombreCorto>TURISMO HOSPEDAJE</dte:NombreCorto>", "<dte:Total>122.0000</dte:Total>",
                "NombreCorto=\"TURISMO HOSPEDAJE\" TotalMontoImpuesto=\"10.0000000\"", "<dte:GranTotal>122.00</dte:GranTotal>");
    }

    @Test
    public void combustibleLlevaIdpPorUnidad() throws Exception {
        // Category 2 with 10 units: the asserted PETROLEO tax of 47 is 4.70 per unit, counted on
        // the units rather than on the 300 amount.
        contiene(xml("1", "1", false, linea(2, "10", "30", "300")),
                "<dte:CantidadUnidadesGravables>10.0000000</dte:CantidadUnidadesGravables>",
                "<dte:MontoImpuesto>47.0000000</dte:MontoImpuesto>", "<dte:Total>300.0000</dte:Total>",
                "NombreCorto=\"PETROLEO\" TotalMontoImpuesto=\"47.0000000\"", "<dte:GranTotal>300.00</dte:GranTotal>");
    }

    @Test
    public void cambiariaLlevaElAbonoA30Dias() throws Exception {
        // The expected due date is today plus 30 days in yyyy-MM-dd, and the single payment equals
        // the 112 total.
        Calendar vence = Calendar.getInstance();
        vence.add(Calendar.DATE, 30);
        contiene(xml("1", "1", true, linea(1, "1", "112", "112")),
                "Tipo=\"FCAM\"", "<cfc:NumeroAbono>1</cfc:NumeroAbono>",
                "<cfc:FechaVencimiento>" + new SimpleDateFormat("yyyy-MM-dd").format(vence.getTime()) + "</cfc:FechaVencimiento>",
                "<cfc:MontoAbono>112.0000000</cfc:MontoAbono>");
    }

    @Test
    public void combustibleDePequenoContribuyenteCobraSuTotal() throws Exception {
        // With frase 7 or 3 the fuel line carries no PETROLEO tax, and its Precio is the 300 line
        // amount, not the 30 unit price.
        for (String frase : new String[]{"7", "3"}) {
            String x = xml(frase, "1", false, linea(2, "10", "30", "300"));
            contiene(x, "<dte:Precio>300.0000000</dte:Precio>", "<dte:Total>300.0000</dte:Total>", "<dte:GranTotal>300.00</dte:GranTotal>");
            assertFalse(x, x.contains("PETROLEO"));
        }
    }

    @Test
    public void cambiariaAlternaBienFormadaConSusImpuestosYDescuentos() throws Exception {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "1", "1", 0, "");
        LoginActivity.datosCertificacion = leerEmisor();
        NITConsultado cf = new NITConsultado();
        cf.setNit("CF");
        cf.setNombre("CONSUMIDOR FINAL");
        Productos conDescuento = linea(1, "1", "112", "100");
        conDescuento.setDescuento(new BigDecimal("12"));
        // The discounted line has a 112 price, a 12 discount and a 100 subtotal, so the grand
        // total 522 is 122 + 300 + 100, and the single payment matches it.
        String x = new XMLFacturaCambiaria(true, new ArrayList<>(Arrays.asList(linea(5, "1", "122", "122"),
                linea(2, "10", "30", "300"), conDescuento)), cf).getXML();
        // Throws if the alternate output is not well-formed XML, which fails the test.
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(x)));
        contiene(x, "<dte:MontoImpuesto>12.0000000</dte:MontoImpuesto>", "<dte:MontoImpuesto>10.0000000</dte:MontoImpuesto>",
                "NombreCorto=\"TURISMO HOSPEDAJE\" TotalMontoImpuesto=\"10.0000000\"",
                "NombreCorto=\"PETROLEO\" TotalMontoImpuesto=\"47.0000000\"",
                "<dte:GranTotal>522.00</dte:GranTotal>", "<cfc:MontoAbono>522.0000000</cfc:MontoAbono>");
    }
}
