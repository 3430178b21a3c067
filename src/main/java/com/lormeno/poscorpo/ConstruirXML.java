/*
 * Builds the text of an electronic invoice document (dte:GTDocumento, currency GTQ) for a list of
 * sold products and one buyer, with issuer data read from the static
 * LoginActivity.datosCertificacion. The constructor runs contruirXML once. That method picks the
 * document type and IVA affiliation from the issuer's frase/escenario pairs. It then calls
 * calcularImpuestos, which rewrites each product's price, subtotal and tax list through
 * aplicarIVA, aplicarCombustible and aplicarHospedaje, and then writes the header, items, totals,
 * an optional cambiaria complement and an e-mail adenda. While items are written, their taxes feed
 * sumar_impuestos and the running totalDocto, and the Totales section reads those instance fields
 * afterwards; getXML hands back the finished text.
 */
package com.lormeno.poscorpo;

import android.util.Xml;
import android.view.View;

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
 * Each instance builds exactly one document, inside its constructor. The accumulators below are
 * per-build state, so reusing an instance for a second build would add onto the first build's
 * totals.
 */
public class ConstruirXML implements View.OnClickListener {


    /**
     * Running tax totals, added unrounded by sumar_impuestos from each item's MontoImpuesto and
     * written as TotalImpuesto at 7 decimals.
     */
    BigDecimal totalIVA = BigDecimal.ZERO;
    BigDecimal totalHospedaje = BigDecimal.ZERO;
    BigDecimal totalCombustibles = BigDecimal.ZERO;
    /**
     * Sum of quantity times descuentoDieselPorGalonV3 over category 13 lines, added in
     * aplicarCombustible.
     */
    BigDecimal dec_total_subsidio = BigDecimal.ZERO;

    /**
     * These flags decide which TotalImpuesto lines appear. contieneIVA is raised by
     * sumar_impuestos; contieneCombustible and contieneHospedaje are raised while rates are
     * computed, before any item is written.
     */
    boolean contieneIVA = false;
    boolean contieneHospedaje = false;
    boolean contieneCombustible = false;
    boolean fraseSubsidio = false;
    /**
     * DECIMAL128 keeps 34 significant digits with HALF_EVEN rounding. Divisions by 1.12, 1.05,
     * 1.22 or 1.1 rarely terminate, and BigDecimal.divide without a context would throw
     * ArithmeticException on them.
     */
    MathContext mathContext = MathContext.DECIMAL128;
    String xml = "";

    /**
     * Subsidy amount per unit sold on category 13 lines; 10 units add 50 to dec_total_subsidio.
     */
    BigDecimal  descuentoDieselPorGalonV3  = new BigDecimal("5");
    /**
     * Unrounded sum of every item's Total. It is printed as GranTotal at 2 decimals and as the
     * cambiaria MontoAbono at 7.
     */
    BigDecimal  totalDocto ;
     /**
      * Field initializers already hold these values for a new object, so the resets change nothing
      * for a fresh instance. The build runs immediately and rewrites the products in
      * listaProductos in place, and any IOException from the serializer escapes the constructor.
      */
     public ConstruirXML(boolean esCambiaria, ArrayList<Productos> listaProductos, NITConsultado compradorSeleccionado) throws IOException {
         totalIVA = BigDecimal.ZERO;
         totalCombustibles = BigDecimal.ZERO;
         totalHospedaje = BigDecimal.ZERO;
         xml = "";
         contieneIVA = false;
         contieneHospedaje = false;
         contieneCombustible = false;
         totalDocto = BigDecimal.ZERO;

         contruirXML(esCambiaria ,listaProductos, compradorSeleccionado);
    }


    /**
     * Returns the text stored at the end of contruirXML; it stays empty only if the build never
     * reached its end.
     */
    public String getXML() {
        return xml;
    }

    /**
     * Order matters here: rates are computed before anything is serialized, because items print
     * the price, subtotal and tax list that calcularImpuestos leaves behind. Running it twice on
     * the same list would take the IDP off the price again and divide hospedaje prices by 1.1
     * again.
     */
    public void contruirXML(boolean cambiaria, ArrayList<Productos> listaProductos, NITConsultado compradorSeleccionado) throws IOException {
        Date fecha = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(fecha);
        // Due date is 30 calendar days after the issue moment; it is used only in the cambiaria
        // complement.
        c.add(Calendar.DATE, 30);
        Date fechaVencimiento = c.getTime();
        SimpleDateFormat dateFormatSinHora = new SimpleDateFormat("yyyy-MM-dd");

        // Locale.US keeps ASCII digits. The emission time is local time in the device's default
        // zone, written with no offset.
        SimpleDateFormat dateFormatXML = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        String fechaSAT = dateFormatXML.format(fecha.getTime());

        String tipoFacturaDefault;
        if (cambiaria){
            tipoFacturaDefault = "FCAM";//FCAM
        }
        else {
            tipoFacturaDefault = "FACT";
        }

        // frase and escenario are parallel ";"-separated lists, with entry k of one paired with
        // entry k of the other. escenario must have at least as many entries as frase, or
        // escenario_v[k] and escenario_v[a] throw.
        String[] tipoFrase_v = LoginActivity.datosCertificacion.getFrase().split(";");
        String[] escenario_v = LoginActivity.datosCertificacion.getEscenario().split(";");
        int k, a;
        // GEN stays in force when no pair below matches.
        String afiliacionIva = "GEN"; //DETERMINO AFILACIION AL IVA EN EL CIGCO DE LAS FRASES
        // Later matches override earlier ones. For frases "1;3" with escenarios "1;1", the result
        // is FPEC and PEQ. Either match replaces FCAM, so a cambiaria request then produces no
        // complement.
        for (k = 0; k < tipoFrase_v.length; k++) {
            if (tipoFrase_v[k].equalsIgnoreCase("7")
                    && escenario_v[k].equalsIgnoreCase("1")) {
                tipoFacturaDefault = "FAPE";
                afiliacionIva = "PEE";
            }
            if (tipoFrase_v[k].equalsIgnoreCase("3")
                    && escenario_v[k].equalsIgnoreCase("1")) {
                tipoFacturaDefault = "FPEC";
                afiliacionIva = "PEQ";
            }
        }

        //SIEMPRE SE VAN A CALCULAR LOS IMPUESTOS PARA PONERLOS EN EL XML//
        calcularImpuestos(listaProductos, afiliacionIva);

        // Items read the values calcularImpuestos just rewrote, so serialization has to come after
        // that call.
        final XmlSerializer serializer = Xml.newSerializer();
        final StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        // The second argument writes standalone="yes" into the XML declaration.
        serializer.startDocument("UTF-8", true);
        // Element names are written literally with their prefixes and an empty namespace, which is
        // why the xmlns declarations are added as ordinary attributes.
        serializer.startTag("", "dte:GTDocumento");
            serializer.attribute("", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
            serializer.attribute("", "xmlns:dte", "http://www.sat.gob.gt/dte/fel/0.2.0");
            serializer.attribute("", "xmlns:cfc", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
            serializer.attribute("", "xmlns:cex", "http://www.sat.gob.gt/face2/ComplementoExportaciones/0.1.0");
            serializer.attribute("", "xmlns:cno", "http://www.sat.gob.gt/face2/ComplementoReferenciaNota/0.1.0");
            serializer.attribute("", "xmlns:cfe", "http://www.sat.gob.gt/face2/ComplementoFacturaEspecial/0.1.0");
            serializer.attribute("", "Version", "0.1");


            serializer.startTag("", "dte:SAT");
            serializer.attribute("", "ClaseDocumento", "dte");
            serializer.startTag("", "dte:DTE");
                serializer.attribute("", "ID", "DatosCertificados");
                serializer.startTag("", "dte:DatosEmision");
                serializer.attribute("", "ID", "DatosEmision");
                serializer.startTag("", "dte:DatosGenerales");
                    serializer.attribute("", "Tipo", tipoFacturaDefault);
                    serializer.attribute("", "FechaHoraEmision", fechaSAT);
                    serializer.attribute("", "CodigoMoneda", "GTQ");
                serializer.endTag("", "dte:DatosGenerales");

                serializer.startTag("", "dte:Emisor");
                    // datosCertificacion must already be loaded; a null getter result here would
                    // make the serializer fail.
                    serializer.attribute("", "NITEmisor", LoginActivity.datosCertificacion.getNit());
                    serializer.attribute("", "NombreEmisor", LoginActivity.datosCertificacion.getRazonSocial());
                    serializer.attribute("", "CodigoEstablecimiento", LoginActivity.datosCertificacion.getCodigoEstablecimiento());
                    serializer.attribute("", "NombreComercial", LoginActivity.datosCertificacion.getNombreComercial());
                    serializer.attribute("", "AfiliacionIVA", afiliacionIva);
                    serializer.startTag("", "dte:DireccionEmisor");
                        serializer.startTag("", "dte:Direccion");
                            serializer.text(LoginActivity.datosCertificacion.getDireccion());
                        serializer.endTag("", "dte:Direccion");
                        serializer.startTag("", "dte:CodigoPostal");
                            // The issuer's postal code, municipality, department and country are
                            // fixed values, not read from the certification data.
                            serializer.text("01001");
                        serializer.endTag("", "dte:CodigoPostal");
                        serializer.startTag("", "dte:Municipio");
                            serializer.text("Guatemala");
                        serializer.endTag("", "dte:Municipio");
                        serializer.startTag("", "dte:Departamento");
                            serializer.text("Guatemala");
                        serializer.endTag("", "dte:Departamento");
                        serializer.startTag("", "dte:Pais");
                            serializer.text("GT");
                        serializer.endTag("", "dte:Pais");
                    serializer.endTag("", "dte:DireccionEmisor");
                serializer.endTag("", "dte:Emisor");

                serializer.startTag("", "dte:Receptor");
                    serializer.attribute("", "IDReceptor", compradorSeleccionado.getNit());
                    serializer.attribute("", "NombreReceptor", compradorSeleccionado.getNombre());
                    // The buyer address block is written only when the address is non-null and,
                    // once trimmed, is not the literal text "null". Postal code, municipality and
                    // department are then filled with fixed placeholders.
                    if (compradorSeleccionado.getDireccion() != null && compradorSeleccionado.getDireccion().trim().equals("null")==false) {
                        serializer.startTag("", "dte:DireccionReceptor");
                        serializer.startTag("", "dte:Direccion");
                        serializer.text(compradorSeleccionado.getDireccion().trim());
                        serializer.endTag("", "dte:Direccion");
                        serializer.startTag("", "dte:CodigoPostal");
                        serializer.text("01000");
                        serializer.endTag("", "dte:CodigoPostal");
                        serializer.startTag("", "dte:Municipio");
                        serializer.text(".");
                        serializer.endTag("", "dte:Municipio");
                        serializer.startTag("", "dte:Departamento");
                        serializer.text(".");
                        serializer.endTag("", "dte:Departamento");
                        serializer.startTag("", "dte:Pais");
                        serializer.text("GT");
                        serializer.endTag("", "dte:Pais");

                        serializer.endTag("", "dte:DireccionReceptor");
                    }
                serializer.endTag("", "dte:Receptor");

                    serializer.startTag("", "dte:Frases");
                    // One Frase element is written per frase entry, in the same order, with its
                    // paired escenario.
                    for (a = 0; a < tipoFrase_v.length; a++) {
                    serializer.startTag("", "dte:Frase");
                        serializer.attribute("", "TipoFrase", tipoFrase_v[a]);
                        serializer.attribute("", "CodigoEscenario", escenario_v[a]);
                    serializer.endTag("", "dte:Frase");
                    }
                    serializer.endTag("", "dte:Frases");

                    /*SECCION DE ITEMS (PRODUCTOS)*/
                    serializer.startTag("", "dte:Items");
                    // Lines are numbered from 1 in list order, so the third product gets
                    // NumeroLinea 3.
                    for (int i = 0; i < listaProductos.size(); i++) {
                        serializer.startTag("", "dte:Item");
                            serializer.attribute("", "NumeroLinea", (i+1)+"");
                            serializer.attribute("", "BienOServicio", listaProductos.get(i).getBienOServicio());
                            serializer.startTag("", "dte:Cantidad");
                                // Quantities go out at 7 decimals with HALF_EVEN rounding; 2.5 is
                                // written as 2.5000000.
                                serializer.text(listaProductos.get(i).getCantVenta().setScale(7, RoundingMode.HALF_EVEN).toString());
                            serializer.endTag("", "dte:Cantidad");
                            serializer.startTag("", "dte:UnidadMedida");
                                serializer.text("UNI");
                            serializer.endTag("", "dte:UnidadMedida");
                            serializer.startTag("", "dte:Descripcion");
                                serializer.text(listaProductos.get(i).getNombre().trim());
                            serializer.endTag("", "dte:Descripcion");
                            serializer.startTag("", "dte:PrecioUnitario");
                            // This is the unit price after calcularImpuestos, which for fuel under
                            // GEN already excludes the per-unit IDP.
                            serializer.text(listaProductos.get(i).getPrecioSeleccionado().setScale(7, RoundingMode.HALF_EVEN).toString());
                            serializer.endTag("", "dte:PrecioUnitario");
                            serializer.startTag("", "dte:Precio");
                                // Precio is computed from the price left by calcularImpuestos, so
                                // for fuel under GEN and for hospedaje it no longer matches the
                                // price the product arrived with.
                                serializer.text(listaProductos.get(i).getPrecioSeleccionado().multiply(listaProductos.get(i).getCantVenta()).setScale(7, RoundingMode.HALF_EVEN).toString());
                            serializer.endTag("", "dte:Precio");
                            // A discount is written only when it is strictly positive; zero or
                            // negative values are left out.
                            if (listaProductos.get(i).getDescuento().compareTo(BigDecimal.ZERO)>0) {
                            serializer.startTag("", "dte:Descuento");
                                serializer.text(listaProductos.get(i).getDescuento().setScale(7, RoundingMode.HALF_EVEN).toString());
                            serializer.endTag("", "dte:Descuento");
                            }
                        // PEQ documents get no Impuestos block. As a result sumar_impuestos never
                        // runs for them, and totalIVA, totalCombustibles and totalHospedaje stay
                        // at zero.
                        if (afiliacionIva.equalsIgnoreCase("PEQ")==false) {
                            serializer.startTag("", "dte:Impuestos");
                                String nombreImpuesto = "";
                                for (a = 0; a < listaProductos.get(i).getListaImpuestos().size(); a++) {
                                serializer.startTag("", "dte:Impuesto");
                                    serializer.startTag("", "dte:NombreCorto");
                                        nombreImpuesto = listaProductos.get(i).getListaImpuestos().get(a).getNombreImpuesto().trim();
                                        serializer.text(nombreImpuesto);
                                    serializer.endTag("", "dte:NombreCorto");
                                    serializer.startTag("", "dte:CodigoUnidadGravable");
                                    serializer.text(listaProductos.get(i).getListaImpuestos().get(a).getCodigoUnidadGravable().trim());
                                    serializer.endTag("", "dte:CodigoUnidadGravable");
                                    // PETROLEO taxes report the quantity sold as
                                    // CantidadUnidadesGravables, while every other tax reports its
                                    // taxable amount.
                                    if (listaProductos.get(i).getListaImpuestos().get(a).getNombreImpuesto().equalsIgnoreCase(FacturaFragment.PETROLEO)==false) {
                                        serializer.startTag("", "dte:MontoGravable");
                                        serializer.text(listaProductos.get(i).getListaImpuestos().get(a).getMontoGravable().setScale(7, RoundingMode.HALF_EVEN).toString().trim());
                                        serializer.endTag("", "dte:MontoGravable");
                                    }
                                    else {
                                        serializer.startTag("", "dte:CantidadUnidadesGravables");
                                            serializer.text(listaProductos.get(i).getCantVenta().setScale(7, RoundingMode.HALF_EVEN).toString().trim());
                                        serializer.endTag("", "dte:CantidadUnidadesGravables");

                                    }
                                    serializer.startTag("", "dte:MontoImpuesto");
                                        serializer.text(listaProductos.get(i).getListaImpuestos().get(a).getMontoImpuesto().setScale(7, RoundingMode.HALF_EVEN).toString().trim());
                                    serializer.endTag("", "dte:MontoImpuesto");
                                    serializer.endTag("", "dte:Impuesto");

                                    // The trimmed name is what sumar_impuestos matches on, so
                                    // surrounding spaces in a tax name do not stop it from being
                                    // counted.
                                    sumar_impuestos(nombreImpuesto, listaProductos.get(i).getListaImpuestos().get(a).getMontoImpuesto());
                                }
                            serializer.endTag("", "dte:Impuestos");
                        }
                        serializer.startTag("", "dte:Total");

                        //SE DEBE CALCULAR IDP + IVA (SUBTOTAL ES EL NETO YA MENOS IDP)
                        //SE DEBE CALCULAR TURISMO HOSPEDAJE + IVA (SUBTOTAL ES EL NETO YA MENOS HOSPEDAJE)
                        BigDecimal montoPetroleo = BigDecimal.ZERO;
                        BigDecimal montoHospedaje = BigDecimal.ZERO;


                        //PRIMERO BUSCAR SI EXISTE LOS IMPUESTOS DE PETROLEO Y HOSPEDAJE
                        for (a = 0; a < listaProductos.get(i).getListaImpuestos().size(); a++) {
                            // If a product carried two taxes with the same name, the last one in
                            // the list would be the one used.
                            if (listaProductos.get(i).getListaImpuestos().get(a).getNombreImpuesto().equalsIgnoreCase(FacturaFragment.PETROLEO)) {
                                montoPetroleo = listaProductos.get(i).getListaImpuestos().get(a).getMontoImpuesto();
                            }
                            if (listaProductos.get(i).getListaImpuestos().get(a).getNombreImpuesto().equalsIgnoreCase(FacturaFragment.TURISMO_HOSPEDAJE)) {
                                montoHospedaje = listaProductos.get(i).getListaImpuestos().get(a).getMontoImpuesto();
                            }
                        }

                        // IVA is left out because the subtotal already includes it. Fuel under GEN
                        // with price 30, per-unit IDP 4 and quantity 2 gives subtotal 52 plus
                        // PETROLEO 8, so the Total is 60. Hospedaje under GEN with subtotal 122
                        // gives 112 plus 10, so the Total is 122.
                        BigDecimal dec_suma_petroleo_hospedaje = listaProductos.get(i).getSubtotal()
                                .add(montoHospedaje).add(montoPetroleo);

                        // The sum stays unrounded while each item's Total prints at 4 decimals.
                        // The printed item Totals can therefore differ from GranTotal in the last
                        // digit.
                        totalDocto = totalDocto.add(dec_suma_petroleo_hospedaje);

                        serializer.text(dec_suma_petroleo_hospedaje.setScale(4, RoundingMode.HALF_EVEN).toString());
                        serializer.endTag("", "dte:Total");
                        serializer.endTag("", "dte:Item");
                    }
                    serializer.endTag("", "dte:Items");


            serializer.startTag("", "dte:Totales");
                // The TotalImpuestos wrapper opens only when at least one TotalImpuesto line will
                // follow; the same test closes it.
                if (contieneIVA||contieneCombustible||contieneHospedaje)
                {
                    serializer.startTag("", "dte:TotalImpuestos");
                }
                if (contieneIVA)
                {
                    serializer.startTag("", "dte:TotalImpuesto");
                        serializer.attribute("", "NombreCorto", "IVA");
                        serializer.attribute("", "TotalMontoImpuesto", totalIVA.setScale(7, RoundingMode.HALF_EVEN).toString());
                    serializer.endTag("", "dte:TotalImpuesto");
                }
                 // contieneHospedaje is raised for every affiliation while rates are computed, but
                 // totalHospedaje only grows where the Impuestos block is written.
                 if (contieneHospedaje) {
                     serializer.startTag("", "dte:TotalImpuesto");
                        serializer.attribute("", "NombreCorto", "TURISMO HOSPEDAJE");
                        serializer.attribute("", "TotalMontoImpuesto", totalHospedaje.setScale(7, RoundingMode.HALF_EVEN).toString());
                     serializer.endTag("", "dte:TotalImpuesto");
                }
                System.out.println("contiene combustible = " + contieneCombustible);
                // contieneCombustible is raised only for fuel products under GEN.
                if (contieneCombustible) {
                    serializer.startTag("", "dte:TotalImpuesto");
                        serializer.attribute("", "NombreCorto", "PETROLEO");
                        serializer.attribute("", "TotalMontoImpuesto", totalCombustibles.setScale(7, RoundingMode.HALF_EVEN).toString());
                    serializer.endTag("", "dte:TotalImpuesto");
                }

                if (contieneIVA|| contieneCombustible||contieneHospedaje)
                {
                    serializer.endTag("", "dte:TotalImpuestos");
                }

                serializer.startTag("", "dte:GranTotal");
                    // GranTotal uses 2 decimals with HALF_EVEN rounding, so 60.125 becomes 60.12
                    // and 60.135 becomes 60.14.
                    serializer.text(totalDocto.setScale(2, RoundingMode.HALF_EVEN).toString());
                serializer.endTag("", "dte:GranTotal");
            serializer.endTag("", "dte:Totales");

        //LETRA CAMBIARIA//
            if (tipoFacturaDefault.equalsIgnoreCase("FCAM")) {
                serializer.startTag("", "dte:Complementos");
                    serializer.startTag("", "dte:Complemento");
                        serializer.attribute("", "IDComplemento", "AbonosFacturaCambiaria");
                        serializer.attribute("", "NombreComplemento", "RetencionesFacturaEspecial");
                        serializer.attribute("", "URIComplemento", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");

                            serializer.startTag("", "cfc:AbonosFacturaCambiaria");
                                serializer.attribute("", "Version", "1");
                                serializer.attribute("", "xmlns:cfc", "http://www.sat.gob.gt/dte/fel/CompCambiaria/0.1.0");
                                serializer.startTag("", "cfc:Abono");
                                    serializer.startTag("", "cfc:NumeroAbono");
                                        serializer.text("1");
                                    serializer.endTag("", "cfc:NumeroAbono");
                                    serializer.startTag("", "cfc:FechaVencimiento");
                                        serializer.text(dateFormatSinHora.format(fechaVencimiento));
                                    serializer.endTag("", "cfc:FechaVencimiento");
                                    serializer.startTag("", "cfc:MontoAbono");
                                        // The whole document total is due as one single payment,
                                        // number 1.
                                        serializer.text(totalDocto.setScale(7, RoundingMode.HALF_EVEN).toString());
                                    serializer.endTag("", "cfc:MontoAbono");
                            serializer.endTag("", "cfc:Abono");
                        serializer.endTag("", "cfc:AbonosFacturaCambiaria");
                    serializer.endTag("", "dte:Complemento");
                serializer.endTag("", "dte:Complementos");
            }
                serializer.endTag("", "dte:DatosEmision");
                serializer.endTag("", "dte:DTE");
                // The adenda sits outside dte:DTE but still inside dte:SAT, and carries e-mail
                // delivery data for the buyer.
                serializer.startTag("", "dte:Adenda");
                    serializer.startTag("", "CorreoElectronico");
                    serializer.attribute("", "xmlns:xsd", "http://www.w3.org/2001/XMLSchema");
                    serializer.attribute("", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
                    serializer.attribute("", "xmlns", "Schema-ediFactura");
                        serializer.startTag("", "Asunto");
                        serializer.text("Envio de documento electrónico");
                        serializer.endTag("", "Asunto");
                        serializer.startTag("", "De");
                        serializer.text("postmaster@facturas.example");
                        serializer.endTag("", "De");
                        serializer.startTag("", "Para");
                        // Concatenating with "" turns a null e-mail address into the text "null"
                        // rather than failing.
                        serializer.text(compradorSeleccionado.getCorreo() + "");
                        serializer.endTag("", "Para");
                        serializer.startTag("", "Adjuntos");
                        serializer.text("XML PDF");
                        serializer.endTag("", "Adjuntos");
                    serializer.endTag("", "CorreoElectronico");
                serializer.endTag("", "dte:Adenda");

            serializer.endTag("", "dte:SAT");
        serializer.endTag("", "dte:GTDocumento");
        serializer.endDocument();
        // The text is stored only after endDocument, so a serializer exception leaves xml empty.
        xml = writer.toString();
        System.out.println(writer.toString() + " - en string xml");
    }

    /**
     * Tax names are matched exactly and case-sensitively against these literals, and any other
     * name is ignored. Only IVA raises its flag here; the fuel and hospedaje flags come from
     * calcularImpuestos.
     */
    public void sumar_impuestos( String nombre , BigDecimal monto)
    {
        switch (nombre)
        {
            case "IVA": totalIVA = totalIVA.add(monto);
                        contieneIVA = true;
                        break;

            case "PETROLEO":totalCombustibles = totalCombustibles.add(monto);
                        break;

            case "TURISMO HOSPEDAJE":totalHospedaje = totalHospedaje.add(monto);

        }
    }

        /**
         * For each product a fresh tax list is built and assigned, replacing any earlier list.
         * Fuel and hospedaje products also get their price and subtotal rewritten in place, and
         * the XML later prints these rewritten values.
         */
        public void calcularImpuestos(ArrayList<Productos> listaProductos, String afilacionIva) {

            for (int j = 0; j < listaProductos.size(); j++){//recorrer todos los productos
                ArrayList<Impuestos> vector_tipos_impuestos = new ArrayList<Impuestos>();
                System.out.println("LA CATEGORIA DEL PRODUCTO ConstruirXML.java  = "+listaProductos.get(j).getIdCategoria());
                System.out.println("el subtotal del producto = "+listaProductos.get(j).getSubtotal());


                // Categories 2 to 4 and every category from 8 up count as fuel; 5 is hospedaje;
                // the rest (1 and below, 6, 7) get plain IVA. Fuel categories need an entry at
                // index idCategoria-1 in Categorias.impuestos.
                if ((listaProductos.get(j).getIdCategoria() >= 2 && listaProductos.get(j).getIdCategoria() <= 4) || listaProductos.get(j).getIdCategoria() >= 8)//PETROLEO - COMBUSTIBLE - IDP Y IVA
                {
                    // Every fuel category raises contieneCombustible under GEN, the only afiliacion
                    // whose fuel lines carry the PETROLEO tax that the TotalImpuesto line sums.
                    if (afilacionIva.equalsIgnoreCase("GEN"))
                    {
                        contieneCombustible = true;
                    }
                    vector_tipos_impuestos.addAll(aplicarCombustible(afilacionIva, listaProductos.get(j)));//Aplicar impuestos a combustibles
                    // Removes the per-unit IDP from the unit price where it is recorded as a
                    // PETROLEO tax, under GEN. With price p, per-unit IDP t and quantity q, the
                    // subtotal becomes (p - t) * q.
                    if (afilacionIva.equalsIgnoreCase("GEN")) {
                        listaProductos.get(j).setPrecioSeleccionado(listaProductos.get(j).getPrecioSeleccionado().subtract(Categorias.impuestos[(listaProductos.get(j).getIdCategoria() - 1)]));
                        listaProductos.get(j).setSubtotal(listaProductos.get(j).getPrecioSeleccionado().multiply(listaProductos.get(j).getCantVenta()));
                    }
                }
                else {
                    if (listaProductos.get(j).getIdCategoria() == 5) //CATEGORIA DE TURISMO HOSPEDAJE
                    {
                        contieneHospedaje = true;
                        // For every afiliacion, the hospedaje tax is the last element
                        // of this list: [IVA, hospedaje] for GEN, [hospedaje] for PEE/PEQ.
                        ArrayList<Impuestos> array = aplicarHospedaje(afilacionIva, listaProductos.get(j));
                        // The product is changed in place after this point. Under GEN with price
                        // and subtotal 122 and quantity 1, the price becomes about 110.9090909 and
                        // the subtotal 122 - 10 = 112. Under PEE with 110, both become 100.
                        vector_tipos_impuestos.addAll(array);
                        //FACTOR PARA MODIFICAR EL PRECIOS Y DEJARLO SIN IVA , YA QUE EL IVA LE FUE QUITADO XQ ES TURISMO HOSP.
                        BigDecimal decFactorSinIvaHospedaje = new BigDecimal("1.1");
                        //APLICO EL NUEVO PRECIO SIN IVA
                        listaProductos.get(j).setPrecioSeleccionado(listaProductos.get(j).getPrecioSeleccionado().divide(decFactorSinIvaHospedaje, mathContext));
                        //A SUBTOTAL CALCULADO LO QUITO EL IMPORTE DE TURISMO HOSPEDAJE PARA DEJARLO SIN IVA.
                        if (contieneHospedaje) {
                            // El impuesto de hospedaje siempre es el ultimo de la lista
                            listaProductos.get(j).setSubtotal(listaProductos.get(j).getSubtotal().subtract(array.get(array.size() - 1).getMontoImpuesto()));
                            System.out.println("el subtotal que estoy tratando de aplicar al hospedaje = "+listaProductos.get(j).getSubtotal());

                        }
                        System.out.println("el subtotal que se aplico al hospedaje = "+listaProductos.get(j).getSubtotal());

                    } else //SOLO APLICO IVA
                    {
                        // Only plain IVA applies here, computed on the product's subtotal as it
                        // stands.
                        vector_tipos_impuestos.add(aplicarIVA(afilacionIva, listaProductos.get(j)));
                    }
                }
                // The assigned list is what both the Impuestos block and the Total lookup iterate
                // over.
                listaProductos.get(j).setListaImpuestos(vector_tipos_impuestos);
            }
        }

    /**
     * Extracts IVA already included in the product's subtotal. Under GEN a subtotal of 112 gives a
     * taxable amount of 100 and IVA of 12; under PEE or PEQ a subtotal of 105 gives 100 and 5.
     * Exempt products get code 2 but the same amounts, and any other affiliation returns an
     * Impuestos with nothing set.
     */
    public Impuestos aplicarIVA(String afilacionIva, Productos producto){
        System.out.println("LLAMA A APLICAR IVA");
        BigDecimal porcentaje_impuestoGeneral = BigDecimal.ZERO;
        Impuestos impuesto = new Impuestos();
        switch (afilacionIva) {
            case "GEN":
                porcentaje_impuestoGeneral = new BigDecimal("0.12");
                BigDecimal factorGEN = new BigDecimal("1.12");
                impuesto = new Impuestos();

                if (producto.isExento())
                    impuesto.setCodigoUnidadGravable("2");
                else
                    impuesto.setCodigoUnidadGravable("1");

                // The second division repeats the first with the same context, so the IVA equals
                // exactly 0.12 times the taxable amount.
                BigDecimal montoGEN = (producto.getSubtotal().divide(factorGEN,mathContext));
                BigDecimal impuestoGEN = ((producto.getSubtotal().divide(factorGEN,mathContext)).multiply(porcentaje_impuestoGeneral));
                impuesto.setMontoGravable(montoGEN);
                impuesto.setNombreImpuesto(FacturaFragment.IVA);
                impuesto.setMontoImpuesto(impuestoGEN);
                break;
            case "PEE":
            case "PEQ":
                porcentaje_impuestoGeneral = new BigDecimal("0.05");
                BigDecimal factorPE  = new BigDecimal("1.05");
                impuesto = new Impuestos();

                if (producto.isExento())
                    impuesto.setCodigoUnidadGravable("2");
                else
                    impuesto.setCodigoUnidadGravable("1");

                BigDecimal montoPE = (producto.getSubtotal().divide(factorPE,mathContext));
                BigDecimal impuestoPE = ((producto.getSubtotal().divide(factorPE,mathContext)).multiply(porcentaje_impuestoGeneral));
                impuesto.setMontoGravable(montoPE);
                impuesto.setNombreImpuesto(FacturaFragment.IVA);
                impuesto.setMontoImpuesto(impuestoPE);
                break;
        }

        return impuesto;
    }


    /**
     * Returns [IVA on the subtotal minus IDP, PETROLEO] for GEN only. For PEE/PEQ it returns an
     * empty list, and the caller then leaves the price as it is.
     */
    public ArrayList<Impuestos> aplicarCombustible(String afilacionIva, Productos producto){
        Impuestos impuestoPetroleo;
        ArrayList<Impuestos> array = new ArrayList<Impuestos>();

        BigDecimal cantVenta = BigDecimal.ZERO;
        BigDecimal impuesto = BigDecimal.ZERO;

            switch (afilacionIva) {
                // The unit code depends on the category; a fuel category absent from the inner
                // switch, such as 14, leaves the code unset.
                case "GEN": impuestoPetroleo = new Impuestos();
                            impuestoPetroleo.setNombreImpuesto(FacturaFragment.PETROLEO);
                            //Buscamos el tipo de codigo de acuerdo a su categoria del producto por el idP
                    switch (producto.getIdCategoria())
                    {
                        case 2://SUPER GASOLINA
                            impuestoPetroleo.setCodigoUnidadGravable("1");
                            break;
                        case 3://REGULAR, EXTRA, LEED, LEFW, PLUS
                            impuestoPetroleo.setCodigoUnidadGravable("2");
                            break;
                        case 4://DIESEL, DIEFO,GLPRO,
                            impuestoPetroleo.setCodigoUnidadGravable("4");
                            break;
                        case 8://AVIACION AV//AV-JET
                            impuestoPetroleo.setCodigoUnidadGravable("2");
                            break;
                        case 9://SOLVENTE REGULAR, SOLVENTE, TURBONA
                        case 11://NAFTA I
                        case 13://DIESEL SUBSIDIO V3
                            impuestoPetroleo.setCodigoUnidadGravable("4");
                            break;
                        case 10: //AVIACION BUNKER - PICADA
                            impuestoPetroleo.setCodigoUnidadGravable("2");
                            break;
                        case 12://CDOIT
                            impuestoPetroleo.setCodigoUnidadGravable("1");
                            break;
                    }

                    cantVenta = producto.getCantVenta();
                    impuestoPetroleo.setCantidadUnidadesGravables(cantVenta);

                    // Each category 13 line adds quantity times 5 to dec_total_subsidio and sets
                    // fraseSubsidio. Both keep accumulating across all products of one build.
                    if (producto.getIdCategoria() == 13)//SI ES DIESEL V3 SUBSIDIO
                    {
                        System.out.println("entra a cat 13 subsidios diesel v3");
                        BigDecimal dec_subsidio  = cantVenta.multiply(descuentoDieselPorGalonV3);
                        System.out.println(dec_subsidio +" El subsudios temporal");
                        dec_total_subsidio = dec_total_subsidio.add(dec_subsidio);
                        fraseSubsidio = true;
                    }

                    //Convertimos cantidad de venta de combustible a impuesto de petroleo
                    System.out.println("el id de la categoria = "+producto.getIdCategoria()+" --cate   "+Categorias.impuestos[producto.getIdCategoria()-1]+" el valor en el arreglo -1");
                    // IDP is the quantity times the per-unit rate at index idCategoria-1; quantity
                    // 2 at rate 4 gives 8.
                    impuesto = cantVenta.multiply(Categorias.impuestos[(producto.getIdCategoria() - 1)]);
                    impuestoPetroleo.setMontoImpuesto(impuesto);
                    System.out.println("El monto impuestoIDP = "+impuesto);



                    //A subtotal calculado quitar IDP para luego aplicarle IVA(GENERAL O ALIMENTOS)
                    System.out.println("El subtotal en gasolina es = "+producto.getSubtotal());
                    // A throwaway product carries only the subtotal minus IDP, so IVA is taken
                    // from the net amount. A subtotal of 60 with IDP 8 passes 52, giving about
                    // 46.4285714 taxable and 5.5714286 IVA.
                    Productos p = new Productos();
                    p.setSubtotal(producto.getSubtotal().subtract(impuesto));//Le quitamos el monto de petroleo al subtotal
                    array.add(aplicarIVA(afilacionIva, p));
                    // The list order is IVA first, then PETROLEO.
                    array.add(impuestoPetroleo);
                    break;
            }
        return array;
    }

    // SE LE CALCULA SU IVA INCORPORADO AL SUBTOTAL, LUEGO LE QUITAMOS EL 10% PARA OBTENER SU TOTAL
    public ArrayList<Impuestos> aplicarHospedaje(String afilacionIva, Productos producto){
        ArrayList<Impuestos> array = new ArrayList<Impuestos>();
        Impuestos impuesto = null;

        BigDecimal montoHospedaje =BigDecimal.ZERO;
        BigDecimal impuestoHospedaje =BigDecimal.ZERO;
        BigDecimal porcentaje_impuestoHospedaje =BigDecimal.ZERO;

        // 1.22 splits an amount that contains both 12% IVA and 10% hospedaje, each taken on the
        // same base: base times (1 + 0.12 + 0.10).
        BigDecimal factor = new BigDecimal("1.22");//SIMPLE PARA CALCULAR EL 10% POR IVA
        BigDecimal factorIVA = new BigDecimal("1.1");//FACTOR PARA SACAR IVA ANTES DE HOSPEDAJE
        porcentaje_impuestoHospedaje = new BigDecimal("0.1");

        switch (afilacionIva)
        {
            case "GEN": //FORMULA GENERAL PARA CALCULO DE TURISMO HOSPEDAJE
                        // With a subtotal of 122, the base is 100 and the hospedaje tax is 10.
                        montoHospedaje = (producto.getSubtotal().divide(factor,mathContext));
                        impuestoHospedaje = ((montoHospedaje).multiply(porcentaje_impuestoHospedaje,mathContext));
                        impuesto = new Impuestos();
                        impuesto.setMontoImpuesto(impuestoHospedaje);
                        impuesto.setMontoGravable(montoHospedaje);
                        impuesto.setCodigoUnidadGravable("1");
                        impuesto.setNombreImpuesto(FacturaFragment.TURISMO_HOSPEDAJE);
                        //ENVIAMOS CON IVA SU PRECIO YA QUE LLEVA IMPUESTO DE HOSPEDAJE , ASI SALEN CALCULOS INCOLUMEN
                        Productos p = new Productos();
                        // The base is sent to aplicarIVA as base times 1.12, so dividing back
                        // recovers it: 112 gives 100 taxable and 12 IVA.
                        p.setSubtotal(montoHospedaje.add(montoHospedaje.multiply(new BigDecimal("0.12"))));
                        array.add(aplicarIVA(afilacionIva, p));
                        // Hospedaje is added last, which is what calcularImpuestos relies on when
                        // it reads the final element.
                        array.add(impuesto);
                        contieneHospedaje = true;
                        break;

            case "PEE":
            case "PEQ": //FORMULA GENERAL PARA CALCULO DE TURISMO HOSPEDAJE DE SECTOR PEQ Y PEE(SIN IVA)
                        factorIVA = new BigDecimal("1.1");//FACTOR PARA SACAR MONTO NETO SIN IVA
                        // Without IVA, 1.1 splits off only the 10%: a subtotal of 110 gives a base
                        // of 100 and a tax of 10, and no IVA entry is produced.
                        montoHospedaje = (producto.getSubtotal().divide(factorIVA,mathContext));
                        impuestoHospedaje = ((montoHospedaje).multiply(porcentaje_impuestoHospedaje,mathContext));
                        impuesto = new Impuestos();
                        impuesto.setMontoImpuesto(impuestoHospedaje);
                        impuesto.setMontoGravable(montoHospedaje);
                        impuesto.setCodigoUnidadGravable("1");
                        impuesto.setNombreImpuesto(FacturaFragment.TURISMO_HOSPEDAJE);
                        contieneHospedaje = true;
                        array.add(impuesto);
                        break;
        }

        return array;
    }

    /**
     * Does nothing, so a click on a view that uses this listener has no effect.
     */
    @Override
    public void onClick(View v) {

    }

}
