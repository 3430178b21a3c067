/*
 * Loads the issuer's settings row from the local SQLite database into a plain holder that other
 * code reads through getters. The static loader opens the helper's database and copies one row,
 * column by column, into a new instance. It then closes both cursor and database, so the returned
 * object keeps no link to storage and later table changes are not seen until it is loaded again.
 * Only four fields have setters; they change the object in memory and do not write back.
 */
package utilidades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The issuer's settings: one row of tbl_certificacion. The requestor is stored in the column clave.
 */
public class DatosCertificacion {
    /**
     * Package-private, so code in the same package can set them without a setter; tipoCobro and
     * imprimirQR come from integer columns and stay 0 on a fresh instance until the loader fills
     * them.
     */
    int id, tipoCobro, imprimirQR;
    /**
     * Every text setting is kept as a String, numBombas included, so no number parsing happens
     * here; a NULL column gives null.
     */
    String nit, requestor, codigoEstablecimiento, razonSocial, nombreComercial, direccion, municipio,
            departamento, frase, escenario, regimen, numBombas, impresora, textoExtraSuperior,
            textoExtraInferior, logo;

    /**
     * Reads the first row of tbl_certificacion, or returns null when there is none.
     */
    public static DatosCertificacion llenarArregloCertificacion(ConexionSQLHelper conexionSQLHelper) {
        SQLiteDatabase db = conexionSQLHelper.getReadableDatabase();
        // order by id with limit 1 picks the row with the lowest id when more than one exists;
        // with an empty table moveToFirst fails and null is returned.
        Cursor c = db.rawQuery("Select * from tbl_certificacion order by id limit 1", null);
        DatosCertificacion datos = null;
        if (c.moveToFirst()) {
            datos = new DatosCertificacion();
            // Several column names differ from the field names (nitEmisor to nit, bombas to
            // numBombas, impresion_bluetooth to impresora, imagen to logo); each named column must
            // exist, since getColumnIndex gives -1 for an unknown name.
            datos.id = c.getInt(c.getColumnIndex("id"));
            datos.nit = c.getString(c.getColumnIndex("nitEmisor"));
            datos.requestor = c.getString(c.getColumnIndex("clave"));
            datos.codigoEstablecimiento = c.getString(c.getColumnIndex("estabCodigo"));
            datos.razonSocial = c.getString(c.getColumnIndex("razonSocial"));
            datos.nombreComercial = c.getString(c.getColumnIndex("nombreComercial"));
            datos.direccion = c.getString(c.getColumnIndex("direccion"));
            datos.municipio = c.getString(c.getColumnIndex("municipio"));
            datos.departamento = c.getString(c.getColumnIndex("departamento"));
            datos.frase = c.getString(c.getColumnIndex("frase"));
            datos.escenario = c.getString(c.getColumnIndex("escenario"));
            datos.regimen = c.getString(c.getColumnIndex("regimen"));
            datos.numBombas = c.getString(c.getColumnIndex("bombas"));
            datos.impresora = c.getString(c.getColumnIndex("impresion_bluetooth"));
            datos.textoExtraSuperior = c.getString(c.getColumnIndex("texto_superior"));
            datos.textoExtraInferior = c.getString(c.getColumnIndex("texto_inferior"));
            datos.tipoCobro = c.getInt(c.getColumnIndex("tipo_cobro"));
            datos.imprimirQR = c.getInt(c.getColumnIndex("qrImprimir"));
            datos.logo = c.getString(c.getColumnIndex("imagen"));
        }
        // Cursor and database are closed on both the empty and the non-empty path before
        // returning.
        c.close();
        db.close();
        return datos;
    }

    public int getId() {
        return id;
    }

    public String getNit() {
        return nit;
    }

    public String getRequestor() {
        return requestor;
    }

    public String getCodigoEstablecimiento() {
        return codigoEstablecimiento;
    }

    public String getRazonSocial() {
        return razonSocial;
    }

    public void setRazonSocial(String razonSocial) {
        this.razonSocial = razonSocial;
    }

    public String getNombreComercial() {
        return nombreComercial;
    }

    public String getDireccion() {
        return direccion;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getDepartamento() {
        return departamento;
    }

    public String getFrase() {
        return frase;
    }

    public void setFrase(String frase) {
        this.frase = frase;
    }

    public String getEscenario() {
        return escenario;
    }

    public void setEscenario(String escenario) {
        this.escenario = escenario;
    }

    public String getRegimen() {
        return regimen;
    }

    public void setRegimen(String regimen) {
        this.regimen = regimen;
    }

    public String getNumBombas() {
        return numBombas;
    }

    public String getImpresora() {
        return impresora;
    }

    public String getTextoExtraSuperior() {
        return textoExtraSuperior;
    }

    public String getTextoExtraInferior() {
        return textoExtraInferior;
    }

    public int getTipoCobro() {
        return tipoCobro;
    }

    public int getImprimirQR() {
        return imprimirQR;
    }

    public String getLogo() {
        return logo;
    }
}
