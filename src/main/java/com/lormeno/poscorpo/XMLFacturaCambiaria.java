/*
 * Builds the XML text of an electronic tax document in the dte namespace, either a cambiaria
 * invoice or a plain invoice, from a list of sold products and the buyer's NIT data. The
 * constructor resets the running totals and calls contruirXML. That method first picks the
 * document type and IVA affiliation from the phrase and scenario lists in
 * LoginActivity.datosCertificacion. It then has calcularImpuestos attach a fresh tax list to every
 * product, chosen by category from aplicarIVA, aplicarCombustible or aplicarHospedaje. While the
 * items are written, sumar_impuestos folds each tax amount into per-tax totals and flags that the
 * Totales block reads afterwards, and the finished string is kept for getXML.
 */
package com.lormeno.poscorpo;

import android.util.Xml;

import entidades.Impuestos;
import entidades.Productos;

import java.io.IOException;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import parsers.NITConsultado;

import utilidades.Categorias;

/**
 * Clase para la construcción del xml de la factura cambiaria estudiar bien el tipo de contribuyente y los escenarios según la categoria de producto
 */

public class XMLFacturaCambiaria {

    /**
     * Running sum of the item subtotals, written as GranTotal with two decimals and, for FCAM, as
     * the single payment amount; contruirXML adds to it without resetting it, so a second call on
     * the same instance counts the items twice.
     */
    BigDecimal totalDocto;

    /**
     * Per-tax accumulators filled by sumar_impuestos while the items are written; each total is
     * printed only when its matching contiene flag below is set.
     */
    BigDecimal totalIVA = BigDecimal.ZERO;
    BigDecimal totalHospedaje = BigDecimal.ZERO;
    BigDecimal totalCombustibles = BigDecimal.ZERO;
    /**
     * totalSubsidio and fraseSubsidio are changed only by aplicarCombustible, for category 13 fuel
     * under GEN.
     */
    BigDecimal totalSubsidio = BigDecimal.ZERO;
    boolean contieneIVA = false;
    boolean contieneHospedaje = false;
    boolean contieneCombustible = false;
    boolean fraseSubsidio = false;

    /**
     * DECIMAL128 keeps 34 significant digits with HALF_EVEN rounding; the divisions by 1.12, 1.05,
     * 1.22 and 1.1 need it because most quotients, such as 100 / 1.12, do not terminate, and
     * BigDecimal.divide without a context would throw ArithmeticException.
     */
    MathContext mathContext = MathContext.DECIMAL128;

    /**
     * Holds the finished document; it stays empty until contruirXML reaches its last step.
     */
    String xml = "";

    //subsidio por galon para diesel v3
    BigDecimal descuentoDieselPorGalonV3 = new BigDecimal("5");

    /**
     * Builds the whole document at once, so getXML has the result as soon as construction returns;
     * an IOException from the serializer propagates out of the constructor.
     */
    public XMLFacturaCambiaria(boolean esCambiaria, ArrayList<Productos> listaProductos, NITConsultado nit) throws IOException {
        totalIVA = BigDecimal.ZERO;
        totalCombustibles = BigDecimal.ZERO;
        totalHospedaje = BigDecimal.ZERO;
        totalDocto = BigDecimal.ZERO;
        xml = "";
        contieneIVA = false;
        contieneHospedaje = false;
        contieneCombustible = false;
        totalDocto = BigDecimal.ZERO;
        contruirXML(esCambiaria, listaProductos, nit);
    }


    public String getXML() {
        return xml;
    }

    /**
     * Writes the parts in a fixed order: general data, issuer, receiver, phrases, items, totals,
     * the FCAM complement and the addendum. Taxes are computed before the items loop because each
     * item reads its product's tax list, and totals come after the items because sumar_impuestos
     * only fills them there.
     */
    public void contruirXML(boolean esCambiaria, ArrayList<Productos> listaProductos, NITConsultado nit) throws IOException {
        //sumo treinta dias a la fecha actual
        Date fechaActual = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fechaActual);
        // Calendar.add rolls over month and year ends, e.g. day 15 of a 31-day month plus 30 gives
        // day 14 of the next month; only the date part is used, as the FCAM due date.
        calendar.add(Calendar.DATE, 30);
        Date masTreinta = calendar.getTime();

        SimpleDateFormat dateFormatSinHora = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateFormat;
        // Locale.US keeps ASCII digits whatever the device locale; no zone is written, so the
        // timestamp is the device's local time.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String fecha = dateFormat.format(fechaActual);

        XmlSerializer xmlSerializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        xmlSerializer.setOutput(writer);
        xmlSerializer.startDocument("UTF-8", true);
        String tipo;
        if (esCambiaria) tipo = "FCAM";
        else tipo = "FACT";
        // Both strings are split on semicolons into parallel arrays: the phrase at index i pairs
        // with the scenario at index i, so escenarios needs at least as many entries as frases.
        String[] frases = LoginActivity.datosCertificacion.getFrase().split(";");
        String[] escenarios = LoginActivity.datosCertificacion.getEscenario().split(";");
        String afiliacioniva = "GEN";
        //recorro las frases de sistema_dte para obtener las frases correspondientes
        for (int i = 0; i < frases.length; i++) {
            // Every pair is checked and a later match overwrites an earlier one, so with both
            // "7"/"1" and "3"/"1" present the pair nearer the end decides. A match also replaces
            // FCAM, which then drops the cambiaria complement below.
            if (frases[i].equalsIgnoreCase("7") && escenarios[i].equalsIgnoreCase("1")) {
                tipo = "FAPE";
                afiliacioniva = "PEE";
            }
            if (frases[i].equalsIgnoreCase("3") && escenarios[i].equalsIgnoreCase("1")) {
                tipo = "FPEC";
                afiliacioniva = "PEQ";
            }
        }

        //método para calcular impuestos por cada producto/servicio antes de agregarlo al xml
        calcularImpuestos(listaProductos, afiliacioniva);

        // Prefixes are declared as plain xmlns attributes with an empty namespace, so the
        // serializer writes the prefixed tag names literally instead of resolving them.
        xmlSerializer.startTag("", "dte:GTDocumento");
        xmlSerializer.attribute("", "xmlns:cesp", "http://www.sat.gob.gt/face2/ComplementoEspectaculos/0.1.0");
        xmlSerializer.attribute("", "xmlns:cfc", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
        xmlSerializer.attribute("", "xmlns:cno", "http://www.sat.gob.gt/face2/ComplementoReferenciaNota/0.1.0");
        xmlSerializer.attribute("", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        xmlSerializer.attribute("", "xmlns:crc", "http://www.sat.gob.gt/face2/ComplementoReferenciaConstancia/0.1.0");
        xmlSerializer.attribute("", "xmlns:cfe", "http://www.sat.gob.gt/face2/ComplementoFacturaEspecial/0.1.0");
        xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlSerializer.attribute("", "xmlns:cca", "http://www.sat.gob.gt/face2/CobroXCuentaAjena/0.1.0");
        xmlSerializer.attribute("", "xmlns:dte", "http://www.sat.gob.gt/dte/fel/0.2.0");
        xmlSerializer.attribute("", "Version", "0.1");

        xmlSerializer.startTag("", "dte:SAT");
        xmlSerializer.attribute("", "ClaseDocumento", "dte");

        xmlSerializer.startTag("", "dte:DTE");
        xmlSerializer.attribute("", "ID", "DatosCertificados");

        xmlSerializer.startTag("", "dte:DatosEmision");
        xmlSerializer.attribute("", "ID", "DatosEmision");

        xmlSerializer.startTag("", "dte:DatosGenerales");
        xmlSerializer.attribute("", "Tipo", tipo);
        xmlSerializer.attribute("", "FechaHoraEmision", fecha);
        xmlSerializer.attribute("", "CodigoMoneda", "GTQ");
        xmlSerializer.endTag("", "dte:DatosGenerales");

        xmlSerializer.startTag("", "dte:Emisor");
        // Issuer data comes from the static certificate data in LoginActivity, which must be
        // loaded before this class is built.
        xmlSerializer.attribute("", "NITEmisor", LoginActivity.datosCertificacion.getNit());
        xmlSerializer.attribute("", "NombreEmisor", LoginActivity.datosCertificacion.getRazonSocial());
        xmlSerializer.attribute("", "CodigoEstablecimiento", LoginActivity.datosCertificacion.getCodigoEstablecimiento());
        xmlSerializer.attribute("", "NombreComercial", LoginActivity.datosCertificacion.getNombreComercial());
        xmlSerializer.attribute("", "AfiliacionIVA", afiliacioniva);
        xmlSerializer.startTag("", "dte:DireccionEmisor");
        xmlSerializer.startTag("", "dte:Direccion");
        xmlSerializer.text(LoginActivity.datosCertificacion.getDireccion());
        xmlSerializer.endTag("", "dte:Direccion");
        xmlSerializer.startTag("", "dte:CodigoPostal");
        // Issuer postal code, municipality, department and country are fixed literals, not read
        // from the certificate data.
        xmlSerializer.text("01001");
        xmlSerializer.endTag("", "dte:CodigoPostal");
        xmlSerializer.startTag("", "dte:Municipio");
        xmlSerializer.text("Guatemala");
        xmlSerializer.endTag("", "dte:Municipio");
        xmlSerializer.startTag("", "dte:Departamento");
        xmlSerializer.text("Guatemala");
        xmlSerializer.endTag("", "dte:Departamento");
        xmlSerializer.startTag("", "dte:Pais");
        xmlSerializer.text("GT");
        xmlSerializer.endTag("", "dte:Pais");
        xmlSerializer.endTag("", "dte:DireccionEmisor");
        xmlSerializer.endTag("", "dte:Emisor");

        xmlSerializer.startTag("", "dte:Receptor");
        xmlSerializer.attribute("", "IDReceptor", nit.getNit());
        xmlSerializer.attribute("", "NombreReceptor", nit.getNombre());

        // The receiver address block is written only when the address is non-null and its trimmed
        // text is not the literal word "null"; an empty string still passes and yields an empty
        // Direccion.
        if ((!(nit.getDireccion() == null) && !nit.getDireccion().trim().equals("null"))) {
            xmlSerializer.startTag("", "dte:DireccionReceptor");
            xmlSerializer.startTag("", "dte:Direccion");
            xmlSerializer.text(nit.getDireccion().trim());
            xmlSerializer.endTag("", "dte:Direccion");
            xmlSerializer.startTag("", "dte:CodigoPostal");
            xmlSerializer.text("01000");
            xmlSerializer.endTag("", "dte:CodigoPostal");
            xmlSerializer.startTag("", "dte:Municipio");
            xmlSerializer.text(".");
            xmlSerializer.endTag("", "dte:Municipio");
            xmlSerializer.startTag("", "dte:Departamento");
            xmlSerializer.text(".");
            xmlSerializer.endTag("", "dte:Departamento");
            xmlSerializer.startTag("", "dte:Pais");
            xmlSerializer.text("GT");
            xmlSerializer.endTag("", "dte:Pais");
            xmlSerializer.endTag("", "dte:DireccionReceptor");
        }

        xmlSerializer.endTag("", "dte:Receptor");


        xmlSerializer.startTag("", "dte:Frases");
        // Phrases are written with the same order and pairing as read above, including any pair
        // that changed the type.
        for (int i = 0; i < frases.length; i++) {
            xmlSerializer.startTag("", "dte:Frase");
            xmlSerializer.attribute("", "TipoFrase", frases[i]);
            xmlSerializer.attribute("", "CodigoEscenario", escenarios[i]);
            xmlSerializer.endTag("", "dte:Frase");
        }
        xmlSerializer.endTag("", "dte:Frases");

        /*
        Cada producto lo recorremos para agregarlo al XML
         */
        int cont = 0;
        xmlSerializer.startTag("", "dte:Items"); //inicia Items
        // Each product becomes one Item, and NumeroLinea counts from 1 in list order.
        for (int i = 0; i < listaProductos.size(); i++) {

            xmlSerializer.startTag("", "dte:Item"); //inicia item
            cont++;   //contador para los numero de linea
            xmlSerializer.attribute("", "NumeroLinea", "" + cont);
            xmlSerializer.attribute("", "BienOServicio", listaProductos.get(i).getBienOServicio());

            xmlSerializer.startTag("", "dte:Cantidad"); //inicia la cantidad
            // Quantities and amounts are written with exactly seven decimals using banker's
            // rounding, e.g. 2.5 becomes 2.5000000 and 0.123456789 becomes 0.1234568.
            xmlSerializer.text(listaProductos.get(i).getCantVenta().setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:Cantidad"); //cierra cantidad

            xmlSerializer.startTag("", "dte:UnidadMedida");
            xmlSerializer.text("UNI");
            xmlSerializer.endTag("", "dte:UnidadMedida");

            xmlSerializer.startTag("", "dte:Descripcion"); //inicia descripcion
            xmlSerializer.text(listaProductos.get(i).getNombre().trim());
            xmlSerializer.endTag("", "dte:Descripcion");  //cierra descripcion


            xmlSerializer.startTag("", "dte:PrecioUnitario");  //inicia precio unitario

            xmlSerializer.text(listaProductos.get(i).getPrecioSeleccionado().setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:PrecioUnitario");  //cierra precio unitario

            xmlSerializer.startTag("", "dte:Precio");  //inicia precio con iva
            // The document total is the sum of the item totals, getSubtotal as each Total below
            // writes it, so a discount taken off an item is taken off the total as well.
            BigDecimal precio = listaProductos.get(i).getPrecioSeleccionado().multiply(listaProductos.get(i).getCantVenta());
            totalDocto = totalDocto.add(listaProductos.get(i).getSubtotal());
            // Precio is unit price times quantity before any discount, e.g. 25 * 10 gives
            // 250.0000000, while Total below is the product's subtotal.
            xmlSerializer.text(precio.setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:Precio"); //cierra precio con iva
            // Descuento appears only for a strictly positive discount; zero or a negative value
            // writes no tag, and getDescuento must not return null.
            if (listaProductos.get(i).getDescuento().compareTo(BigDecimal.ZERO) > 0) { //si tiene descuento
                xmlSerializer.startTag("", "dte:Descuento"); //inicia descuento
                xmlSerializer.text(listaProductos.get(i).getDescuento().setScale(7, RoundingMode.HALF_EVEN).toString());
                xmlSerializer.endTag("", "dte:Descuento"); //cierra descuento
            }
            // PEQ issuers get no Impuestos block, so sumar_impuestos is never called for them and
            // Totales carries only GranTotal.
            if (!afiliacioniva.equalsIgnoreCase("PEQ")) {
                xmlSerializer.startTag("", "dte:Impuestos");  //inicia impuestos
                //recorremos para agregar cada impuesto del producto/servicio en el XML
                for (int j = 0; j < listaProductos.get(i).getListaImpuestos().size(); j++) {
                    xmlSerializer.startTag("", "dte:Impuesto");
                    xmlSerializer.startTag("", "dte:NombreCorto");
                    String nombreImpuesto = listaProductos.get(i).getListaImpuestos().get(j).getNombreImpuesto().trim();
                    xmlSerializer.text(nombreImpuesto);
                    xmlSerializer.endTag("", "dte:NombreCorto");
                    xmlSerializer.startTag("", "dte:CodigoUnidadGravable");
                    xmlSerializer.text(listaProductos.get(i).getListaImpuestos().get(j).getCodigoUnidadGravable().trim());
                    xmlSerializer.endTag("", "dte:CodigoUnidadGravable");
                    if (!listaProductos.get(i).getListaImpuestos().get(j) //evitando que gasolina imprima la etiqueta de montogravable.
                            .getNombreImpuesto().equalsIgnoreCase(FacturaFragment.PETROLEO)) {
                        // aplicarCombustible sets no MontoGravable on the fuel tax entry; it sets
                        // CantidadUnidadesGravables, which this writer does not output.
                        xmlSerializer.startTag("", "dte:MontoGravable");
                        xmlSerializer.text(listaProductos.get(i).getListaImpuestos().get(j).getMontoGravable().setScale(7, RoundingMode.HALF_EVEN).toString().trim());
                        xmlSerializer.endTag("", "dte:MontoGravable");
                    }
                    xmlSerializer.startTag("", "dte:MontoImpuesto");
                    xmlSerializer.text(listaProductos.get(i).getListaImpuestos().get(j).getMontoImpuesto().setScale(7, RoundingMode.HALF_EVEN).toString().trim());
                    xmlSerializer.endTag("", "dte:MontoImpuesto");
                    xmlSerializer.endTag("", "dte:Impuesto");
                    // Totals receive the trimmed name and the unrounded amount, so a summed tax
                    // can differ in the seventh decimal from the sum of the rounded MontoImpuesto
                    // values written.
                    sumar_impuestos(nombreImpuesto, listaProductos.get(i).getListaImpuestos().get(j).getMontoImpuesto());
                }
                xmlSerializer.endTag("", "dte:Impuestos");  //cierra impuestos
            }
            xmlSerializer.startTag("", "dte:Total"); //inicia total del producto
            xmlSerializer.text(listaProductos.get(i).getSubtotal().setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:Total");  //cierra total del producto
            xmlSerializer.endTag("", "dte:Item");  //cierra el item
        }
        xmlSerializer.endTag("", "dte:Items"); //cierra los items

        //empiezan los totales del docto
        xmlSerializer.startTag("", "dte:Totales");
        // The opening and closing TotalImpuestos tags test the same three flags, which do not
        // change between them, so the element stays balanced; when no tax was summed it is left
        // out.
        if (contieneIVA || contieneCombustible || contieneHospedaje) {
            xmlSerializer.startTag("", "dte:TotalImpuestos");
        }
        if (contieneIVA) {
            xmlSerializer.startTag("", "dte:TotalImpuesto");
            xmlSerializer.attribute("", "NombreCorto", "IVA");
            xmlSerializer.attribute("", "TotalMontoImpuesto", totalIVA.setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:TotalImpuesto");
        }
        if (contieneHospedaje) {
            xmlSerializer.startTag("", "dte:TotalImpuesto");
            xmlSerializer.attribute("", "NombreCorto", "TURISMO HOSPEDAJE");
            xmlSerializer.attribute("", "TotalMontoImpuesto", totalHospedaje.setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:TotalImpuesto");
        }
        if (contieneCombustible) {
            xmlSerializer.startTag("", "dte:TotalImpuesto");
            xmlSerializer.attribute("", "NombreCorto", "PETROLEO");
            xmlSerializer.attribute("", "TotalMontoImpuesto", totalCombustibles.setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "dte:TotalImpuesto");
        }
        if (contieneIVA || contieneCombustible || contieneHospedaje) {
            xmlSerializer.endTag("", "dte:TotalImpuestos");
        }
        xmlSerializer.startTag("", "dte:GranTotal");
        // GranTotal is rounded to two decimals with HALF_EVEN, e.g. 249.995 becomes 250.00 but
        // 249.985 becomes 249.98.
        xmlSerializer.text(totalDocto.setScale(2, RoundingMode.HALF_EVEN).toString());
        xmlSerializer.endTag("", "dte:GranTotal");
        xmlSerializer.endTag("", "dte:Totales");

        // Only a type still equal to FCAM gets the payment complement: one payment numbered 1, due
        // thirty days after issue, for the whole total at seven decimals.
        if (tipo.equalsIgnoreCase("FCAM")) {
            xmlSerializer.startTag("", "dte:Complementos");
            xmlSerializer.startTag("", "dte:Complemento");
            xmlSerializer.attribute("", "IDComplemento", "AbonosFacturaCambiaria");
            xmlSerializer.attribute("", "NombreComplemento", "RetencionesFacturaEspecial");
            xmlSerializer.attribute("", "URIComplemento", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
            xmlSerializer.startTag("", "cfc:AbonosFacturaCambiaria");
            xmlSerializer.attribute("", "Version", "1");
            xmlSerializer.attribute("", "xmlns:cfc", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
            xmlSerializer.startTag("", "cfc:Abono");
            xmlSerializer.startTag("", "cfc:NumeroAbono");
            xmlSerializer.text("1");
            xmlSerializer.endTag("", "cfc:NumeroAbono");
            xmlSerializer.startTag("", "cfc:FechaVencimiento");
            // dateFormatSinHora uses the device's default locale and zone.
            xmlSerializer.text(dateFormatSinHora.format(masTreinta)); //vence a los treinta dias
            xmlSerializer.endTag("", "cfc:FechaVencimiento");
            xmlSerializer.startTag("", "cfc:MontoAbono");
            xmlSerializer.text(totalDocto.setScale(7, RoundingMode.HALF_EVEN).toString());
            xmlSerializer.endTag("", "cfc:MontoAbono");
            xmlSerializer.endTag("", "cfc:Abono");

            xmlSerializer.endTag("", "cfc:AbonosFacturaCambiaria");
            xmlSerializer.endTag("", "dte:Complemento");
            xmlSerializer.endTag("", "dte:Complementos");
        }

        xmlSerializer.endTag("", "dte:DatosEmision");
        xmlSerializer.endTag("", "dte:DTE");

        // The addendum is written after DTE closes but still inside SAT.
        xmlSerializer.startTag("", "dte:Adenda");
        xmlSerializer.startTag("", "CorreoElectronico");
        xmlSerializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
        xmlSerializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
        xmlSerializer.attribute("", "xmlns", "Schema-ediFactura");
        xmlSerializer.startTag("", "Asunto");
        xmlSerializer.text("Envio de documento electrónico");
        xmlSerializer.endTag("", "Asunto");
        xmlSerializer.startTag("", "De");
        xmlSerializer.text("postmaster@facturacion.example");
        xmlSerializer.endTag("", "De");
        xmlSerializer.startTag("", "Para");
        // Appending an empty string turns a null email into the text "null" instead of passing
        // null to the serializer.
        xmlSerializer.text(nit.getCorreo() + "");
        xmlSerializer.endTag("", "Para");
        xmlSerializer.startTag("", "Adjuntos");
        xmlSerializer.text("XML PDF");
        xmlSerializer.endTag("", "Adjuntos");
        xmlSerializer.endTag("", "CorreoElectronico");
        xmlSerializer.endTag("", "dte:Adenda");

        xmlSerializer.endTag("", "dte:SAT");
        xmlSerializer.endTag("", "dte:GTDocumento");

        xmlSerializer.endDocument();

        xml = writer.toString();

        // The whole document is printed to standard output on every build.
        System.out.println(writer.toString() + " - en string xml");
    }

    /**
     * Adds an amount to the total for the exact, case-sensitive name; any other name is ignored
     * and no flag is set, so that tax is absent from Totales. For example, "IVA" with 12 and then
     * 24 gives totalIVA 36.
     */
    public void sumar_impuestos(String nombre, BigDecimal monto) {
        switch (nombre) {
            case "IVA":
                totalIVA = totalIVA.add(monto);
                // Each tax raises its flag here, and the totals block is opened only when one of
                // the flags is set.
                contieneIVA = true;
                break;
            case "PETROLEO":
                totalCombustibles = totalCombustibles.add(monto);
                contieneCombustible = true;
                break;
            case "TURISMO HOSPEDAJE":
                totalHospedaje = totalHospedaje.add(monto);
                contieneHospedaje = true;
                break;
        }
    }


    /**
     * En este método recorremos cada producto para y le agregamos los impuestos reespectivos, si es combustible fragmentamos el Subtotal en dos
     * primero obtendremos el valor sin IDP del subtotal le agregamos el IVA respectivo y apartamos el valor del IDP (impuesto especifico)
     * finalmente con esos datos agregamos los impuestos y colocamos el nombre, montogravable
     *
     * @param afiliacionIVA
     * @param listaProductos
     */
    public void calcularImpuestos(ArrayList<Productos> listaProductos, String afiliacionIVA) {
        // Categories 2 to 4 and 8 upward go to the fuel rules, 5 goes to lodging, and every other
        // id, including 0, 1, 6 and 7, gets plain IVA.
        for (int i = 0; i < listaProductos.size(); i++) {
            ArrayList<Impuestos> listaImpuestos = new ArrayList<>(); //se crea una lista por producto los impuestos
            if ((listaProductos.get(i).getIdCategoria() >= 2 &&
                    listaProductos.get(i).getIdCategoria() <= 4) ||
                    listaProductos.get(i).getIdCategoria() >= 8) {
                listaImpuestos.addAll(aplicarCombustible(afiliacionIVA, listaProductos.get(i)));
            } else if (listaProductos.get(i).getIdCategoria() == 5) {
                listaImpuestos.addAll(aplicarHospedaje(afiliacionIVA, listaProductos.get(i)));
            } else {
                listaImpuestos.add(aplicarIVA(afiliacionIVA, listaProductos.get(i)));
            }
            // A new list replaces the product's tax list each time, so running this twice on the
            // same products does not stack taxes.
            listaProductos.get(i).setListaImpuestos(listaImpuestos);
        }
    }

    /**
     * Backs IVA out of a price that already includes it: GEN divides by 1.12, so a subtotal of 112
     * gives a base of 100 and IVA 12; PEE and PEQ use 5%, so 105 gives 100 and 5. The exento flag
     * changes only the unit code, not the amount, and any other affiliation returns an empty
     * Impuestos.
     */
    public Impuestos aplicarIVA(String afiliacionIVA, Productos producto) {
        Impuestos imp = new Impuestos();
        switch (afiliacionIVA) {
            case "GEN": //General 12%
                BigDecimal iva = new BigDecimal("0.12");
                BigDecimal div = new BigDecimal("1.12");
                imp = new Impuestos();
                if (producto.isExento()) {
                    imp.setCodigoUnidadGravable("2");
                } else {
                    imp.setCodigoUnidadGravable("1");
                }
                BigDecimal subSinIVA = producto.getSubtotal().divide(div, mathContext);
                // The document total is only built up in sumar_impuestos.
                BigDecimal totalIVAGEN = producto.getSubtotal().divide(div, mathContext).multiply(iva);
                imp.setMontoGravable(subSinIVA);
                imp.setNombreImpuesto(FacturaFragment.IVA);
                imp.setMontoImpuesto(totalIVAGEN);
                break;
            case "PEE":
            case "PEQ":
                BigDecimal ivaPE = new BigDecimal("0.05");
                BigDecimal divPE = new BigDecimal("1.05");
                imp = new Impuestos();
                if (producto.isExento()) {
                    imp.setCodigoUnidadGravable("2");
                } else {
                    imp.setCodigoUnidadGravable("1");
                }
                BigDecimal subSinIVAPE = producto.getSubtotal().divide(divPE, mathContext);
                BigDecimal totalIVAPE = producto.getSubtotal().divide(divPE, mathContext).multiply(ivaPE);
                imp.setMontoGravable(subSinIVAPE);
                imp.setNombreImpuesto(FacturaFragment.IVA);
                imp.setMontoImpuesto(totalIVAPE);
                break;
        }
        return imp;
    }

    /**
     * Splits a fuel price: the per-gallon tax comes off the subtotal first, and IVA is applied
     * only to what remains. Only GEN produces entries; PEE and PEQ return an empty list.
     */
    public ArrayList<Impuestos> aplicarCombustible(String afiliacionIVA, Productos producto) {
        ArrayList<Impuestos> listaImp = new ArrayList<>();
        Impuestos impuesto = null;
        switch (afiliacionIVA) {
            case "GEN": //IVA = subtotal/1.12*.12
                //le aplicamos el valor del impuesto p
                impuesto = new Impuestos();
                impuesto.setNombreImpuesto(FacturaFragment.PETROLEO);
                // A category outside these cases leaves the unit code unset.
                switch (producto.getIdCategoria()) { //elegimos el tipo de impuesto de acuerdo a la categoria
                    case 2:
                    case 12:
                        impuesto.setCodigoUnidadGravable("1");
                        break;
                    case 3:
                    case 8:
                    case 10:
                        impuesto.setCodigoUnidadGravable("2");
                        break;
                    case 4:
                    case 9:
                    case 11:
                    case 13:
                        impuesto.setCodigoUnidadGravable("4");
                        break;
                }

                // The gallon count is the sale quantity, as Precio above takes it. For example, a
                // sale of 10 gallons at a price of 25 gives a fuel tax of 10 times the rate at
                // index idCategoria - 1.
                BigDecimal cantidadGalones = producto.getCantVenta(); //cantidad de galones
                impuesto.setCantidadUnidadesGravables(cantidadGalones);
                //acumulamos el subsidio de diesel v3 por galon
                if (producto.getIdCategoria() == 13) {
                    System.out.println("entra a cat 13 subsidios diesel v3");
                    // For example, 10 gallons times 5 adds 50 to totalSubsidio; the subsidy
                    // changes neither the subtotal nor the taxes computed here.
                    BigDecimal subsidiosTemporal = cantidadGalones.multiply(descuentoDieselPorGalonV3);
                    System.out.println(subsidiosTemporal + " El subsudios temporal");
                    totalSubsidio = totalSubsidio.add(subsidiosTemporal);
                    fraseSubsidio = true;
                }
                // The rate array is read from zero, so category n uses entry n - 1, and the array
                // needs at least idCategoria entries.
                BigDecimal idp = cantidadGalones.multiply(Categorias.impuestos[producto.getIdCategoria() - 1]); //obtengo el IDP
                impuesto.setMontoImpuesto(idp); //seteo el monto que equivale al impuesto idp

                System.out.println("El monto impuestoIDP = " + idp);

                System.out.println("El subtotal en gasolina es = " + producto.getSubtotal());


                // If the subtotal were 250 and the IDP 20, IVA would be figured on 230, giving a
                // base of about 205.3571 and IVA of about 24.6429.
                BigDecimal sivaSinIDP = producto.getSubtotal().subtract(idp);  //le quito el valor del IDP
                // A temporary product carries only the reduced subtotal, because aplicarIVA reads
                // only the subtotal and isExento, and isExento here is the new object's default.
                Productos productoSiva = new Productos();
                productoSiva.setSubtotal(sivaSinIDP); //me devuelve el precio sin IDP para que de esta forma le pueda aplicar el IVA


                listaImp.add(aplicarIVA(afiliacionIVA, productoSiva)); //se obtiene el impuesto de IVA utilizando el precio sin IDP del combustible
                // IVA is listed before the fuel tax, and the XML keeps that order.
                listaImp.add(impuesto);  //se agrega el impuesto idp
                break;
            case "PEE":
                break;
            case "PEQ":
                break;

        }
        return listaImp;
    }

    /**
     * GEN removes both 12% IVA and 10% tourism by dividing by 1.22, so 244 gives a base of 200 and
     * tourism of 20. PEE and PEQ divide by 1.1 and add no IVA entry, so 110 gives 100 and 10.
     */
    public ArrayList<Impuestos> aplicarHospedaje(String afiliacionIVA, Productos producto) {
        ArrayList<Impuestos> listaImpuestos = new ArrayList<>();
        BigDecimal div = new BigDecimal("1.22");
        BigDecimal porcentajeTurismo = new BigDecimal("0.1");
        switch (afiliacionIVA) {
            case "GEN":
                //subtotal/1.22 * .1
                BigDecimal baseImponible = producto.getSubtotal().divide(div, mathContext); //precio base sin IVA div = 1.22
                // Multiplying with the context rounds the tourism amount to 34 significant digits.
                BigDecimal montoTurismo = baseImponible.multiply(porcentajeTurismo, mathContext); //multiplico el monto con el 10% turismo base imponible - impuesto 10%
                Impuestos impuestoHospedaje = new Impuestos();
                impuestoHospedaje.setMontoImpuesto(montoTurismo);
                impuestoHospedaje.setMontoGravable(baseImponible);
                impuestoHospedaje.setCodigoUnidadGravable("1");
                impuestoHospedaje.setNombreImpuesto(FacturaFragment.TURISMO_HOSPEDAJE);
                Productos productoSiva = new Productos();
                // The lodging base plus its IVA goes to aplicarIVA, so IVA and tourism share one
                // base. For example, 122 / 1.22 = 100, and 100 * 1.12 = 112 gives IVA of 12.
                productoSiva.setSubtotal(baseImponible.multiply(new BigDecimal("1.12"))); //precio sin turismo para hospedaje
                listaImpuestos.add(aplicarIVA(afiliacionIVA, productoSiva)); //se obtiene el impuesto de IVA utilizando el precio sin turismo
                listaImpuestos.add(impuestoHospedaje);
                break;
            case "PEE":
            case "PEQ": //turismo = montoImponible * 0.1 y montoImponible = subtotal/1.1

                BigDecimal div_sinIVA = new BigDecimal("1.1");
                BigDecimal baseImponibleP = producto.getSubtotal().divide(div_sinIVA, mathContext); //precio base sin IVA
                BigDecimal montoTurismoP = baseImponibleP.multiply(porcentajeTurismo, mathContext); //multiplico el monto con el 10% turismo
                Impuestos impuestoHospedajeP = new Impuestos();
                impuestoHospedajeP.setMontoImpuesto(montoTurismoP);
                impuestoHospedajeP.setMontoGravable(baseImponibleP);
                impuestoHospedajeP.setCodigoUnidadGravable("1");
                impuestoHospedajeP.setNombreImpuesto(FacturaFragment.TURISMO_HOSPEDAJE);
                // Under PEE and PEQ only the tourism entry is returned.
                listaImpuestos.add(impuestoHospedajeP);


                break;
        }
        return listaImpuestos;
    }
}
