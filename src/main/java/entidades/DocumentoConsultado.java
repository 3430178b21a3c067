/*
 * Carries one queried document, with every value, amounts and dates included, held as a string for
 * callers to parse as needed. Gson maps a JSON object onto these fields. Only the authorization
 * number carries @SerializedName; the other fields use their Java names as keys.
 */
package entidades;

import com.google.gson.annotations.SerializedName;

public class DocumentoConsultado {
    /**
     * Gson reads and writes this field under the JSON key "Numero de autorizacion", with spaces,
     * since a Java name cannot contain them.
     */
    @SerializedName("Numero de autorizacion")
    public String Numero_de_autorizacion;
    /**
     * Without an annotation, Gson's default naming matches this field and the ones after it by
     * their exact names, underscores and case included, for example the key "Fecha_de_emision".
     */
    String Fecha_de_emision;
    String Fecha_de_certificacion;
    String Numero_interno;
    String NIT_receptor;
    String Nombre_comprador;
    String Tipo_de_documento;
    /**
     * Amounts are strings, so "12.50" and "12.5" both pass through unchanged; nothing here checks
     * that they are numbers.
     */
    String Monto_IVA;
    String Monto_total;
    String Estado_del_documento;
    String Fecha_de_anulacion;
    String Moneada;
    String Tipo_de_cambio;
    String Motivo_de_anulacion;
    /**
     * Has its own getter and setter like the rest; Gson does not need them, since it reads the
     * fields directly.
     */
    String FACEID;

    public String getNumero_de_autorizacion() {
        return Numero_de_autorizacion;
    }

    public void setNumero_de_autorizacion(String numero_de_autorizacion) {
        Numero_de_autorizacion = numero_de_autorizacion;
    }

    public String getFACEID() {
        return FACEID;
    }

    public void setFACEID(String FACEID) {
        this.FACEID = FACEID;
    }

    public String getFecha_de_emision() {
        return Fecha_de_emision;
    }

    public void setFecha_de_emision(String fecha_de_emision) {
        Fecha_de_emision = fecha_de_emision;
    }

    public String getFecha_de_certificacion() {
        return Fecha_de_certificacion;
    }

    public void setFecha_de_certificacion(String fecha_de_certificacion) {
        Fecha_de_certificacion = fecha_de_certificacion;
    }

    public String getNumero_interno() {
        return Numero_interno;
    }

    public void setNumero_interno(String numero_interno) {
        Numero_interno = numero_interno;
    }

    public String getNIT_receptor() {
        return NIT_receptor;
    }

    public void setNIT_receptor(String NIT_receptor) {
        this.NIT_receptor = NIT_receptor;
    }

    public String getNombre_comprador() {
        return Nombre_comprador;
    }

    public void setNombre_comprador(String nombre_comprador) {
        Nombre_comprador = nombre_comprador;
    }

    public String getTipo_de_documento() {
        return Tipo_de_documento;
    }

    public void setTipo_de_documento(String tipo_de_documento) {
        Tipo_de_documento = tipo_de_documento;
    }

    public String getMonto_IVA() {
        return Monto_IVA;
    }

    public void setMonto_IVA(String monto_IVA) {
        Monto_IVA = monto_IVA;
    }

    public String getMonto_total() {
        return Monto_total;
    }

    public void setMonto_total(String monto_total) {
        Monto_total = monto_total;
    }

    public String getEstado_del_documento() {
        return Estado_del_documento;
    }

    public void setEstado_del_documento(String estado_del_documento) {
        Estado_del_documento = estado_del_documento;
    }

    public String getFecha_de_anulacion() {
        return Fecha_de_anulacion;
    }

    public void setFecha_de_anulacion(String fecha_de_anulacion) {
        Fecha_de_anulacion = fecha_de_anulacion;
    }

    public String getMotivo_de_anulacion() {
        return Motivo_de_anulacion;
    }

    public void setMotivo_de_anulacion(String motivo_de_anulacion) {
        Motivo_de_anulacion = motivo_de_anulacion;
    }

    public String getMoneada() {
        return Moneada;
    }

    public void setMoneada(String moneada) {
        Moneada = moneada;
    }

    public String getTipo_de_cambio() {
        return Tipo_de_cambio;
    }

    public void setTipo_de_cambio(String tipo_de_cambio) {
        Tipo_de_cambio = tipo_de_cambio;
    }
}
