/*
 * Mutable holder for one certified document's results: serie, numero, authorization guid, emission
 * and certification dates, the queried NIT, the exempt and cambiaria flags, the billed total and
 * the cambiaria due date. It does no validation or conversion, so each setter stores exactly what
 * it is given and each getter returns it unchanged. The fields are package-private, so code in the
 * same package can also read or write them directly.
 */
package com.lormeno.poscorpo;

import java.math.BigDecimal;

import parsers.NITConsultado;

public class AutorizacionCertificacion {
    String numero, serie, guid, fechaCertificacion ,fechaEmision;
    NITConsultado nitConsultado;
    /**
     * Both flags start false until their setters are called; nothing here derives them from other
     * fields.
     */
    boolean contieneExento, esCambiaria;
    BigDecimal totalFacturado;
    /**
     * Stays null unless set; the constructor does not touch it.
     */
    String fechaVencimientoCambiaria;

    /**
     * Only the five String identifiers are reset here, which matches Java's defaults anyway;
     * nitConsultado, totalFacturado and the due date start null and the booleans start false.
     */
    public AutorizacionCertificacion(){
        numero = null;
        serie = null;
        guid = null;
        fechaCertificacion = null;
        fechaEmision = null;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getFechaEmision() {
        return fechaEmision;
    }

    public void setFechaEmision(String fechaEmision) {
        this.fechaEmision = fechaEmision;
    }

    public String getFechaCertificacion() {
        return fechaCertificacion;
    }

    public void setFechaCertificacion(String fechaCertificacion) {
        this.fechaCertificacion = fechaCertificacion;
    }

    public boolean isContieneExento() {
        return contieneExento;
    }

    public void setContieneExento(boolean contieneExento) {
        this.contieneExento = contieneExento;
    }

    public boolean isEsCambiaria() {
        return esCambiaria;
    }

    public BigDecimal getTotalFacturado() {
        return totalFacturado;
    }

    public void setTotalFacturado(BigDecimal totalFacturado) {
        this.totalFacturado = totalFacturado;
    }

    public void setEsCambiaria(boolean esCambiaria) {
        this.esCambiaria = esCambiaria;
    }

    public String getFechaVencimientoCambiaria() {
        return fechaVencimientoCambiaria;
    }

    public void setFechaVencimientoCambiaria(String fechaVencimientoCambiaria) {
        this.fechaVencimientoCambiaria = fechaVencimientoCambiaria;
    }

    public NITConsultado getNitConsultado() {
        return nitConsultado;
    }

    public void setNitConsultado(NITConsultado nitConsultado) {
        this.nitConsultado = nitConsultado;
    }
    
}
