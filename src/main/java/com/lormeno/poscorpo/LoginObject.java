/*
 * Holds one user record that Gson parses from the decoded login reply, filling each field from the
 * JSON key named in its SerializedName. LoginActivity reads getGuidCuenta after a successful
 * login.
 */
package com.lormeno.poscorpo;

import com.google.gson.annotations.SerializedName;

public class LoginObject {

    /**
     * Every value is mapped as a String, and a field stays null when its key is absent from the
     * JSON.
     */
    @SerializedName("guid_cuenta")
    String guidCuenta;

    @SerializedName("cambiar_pass")
    String cambiarPass;

    @SerializedName("permisos")
    String permisos;

    @SerializedName("tipousuario")
    String tipousuario;

    public String getTipousuario() {
        return tipousuario;
    }

    @SerializedName("tipousuario")
    public void setTipousuario(String tipousuario) {
        this.tipousuario = tipousuario;
    }

    public String getPermisos() {
        return permisos;
    }

    public void setPermisos(String permisos) {
        this.permisos = permisos;
    }

    public String getCambiarPass() {
        return cambiarPass;
    }

    public void setCambiarPass(String cambiarPass) {
        this.cambiarPass = cambiarPass;
    }

    public String getGuidCuenta() {
        return guidCuenta;
    }

    public void setGuidCuenta(String guidCuenta) {
        this.guidCuenta = guidCuenta;
    }

}
