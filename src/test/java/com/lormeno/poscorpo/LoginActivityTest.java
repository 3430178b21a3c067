package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginActivityTest extends PruebaBase {

    LoginActivity ingresar(String nit, String usuario, String clave, boolean recordar) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        escribir(login, R.id.txtNIT, nit);
        escribir(login, R.id.txtUsuario, usuario);
        escribir(login, R.id.txtClave, clave);
        login.recuedame.setChecked(recordar);
        login.findViewById(R.id.btnIngresar).performClick();
        return login;
    }

    @Test
    public void usuarioLocalAbreLaPantallaPrincipal() {
        LoginActivity login = ingresar("", "admin", "ADMIN_PASSWORD_PLACEHOLDER", false);
        esperarPantalla(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void usuarioDelServidorEntraConSuRequestor() {
        LoginActivity login = ingresar(NIT_EMISOR, "vendedor", "clave123", false);
        Intent siguiente = esperarPantalla(login, MainActivity.class);
        assertEquals(REQUESTOR, siguiente.getStringExtra("Requestor"));
        assertEquals(NIT_EMISOR, siguiente.getStringExtra("NIT"));
    }

    @Test
    public void mensajesDeUsuarioVacioYClaveIncorrecta() {
        ingresar(NIT_EMISOR, "", "clave123", false);
        assertEquals("Debe ingresar el usuario", ultimoToast());
        LoginActivity login = ingresar(NIT_EMISOR, "vendedor", "otra", false);
        esperar(() -> "Usuario o contraseña incorrecta".equals(ultimoToast()));
        assertEquals(null, siguiente(login));
    }

    @Test
    public void recuerdameEntraSoloAlVolverAAbrir() {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "", "", 0, "");
        LoginActivity primera = ingresar(NIT_EMISOR, "vendedor", "clave123", true);
        esperarPantalla(primera, MainActivity.class);
        LoginActivity segunda = Robolectric.buildActivity(LoginActivity.class).setup().get();
        esperarPantalla(segunda, MainActivity.class);
    }

    @Test
    public void loEscritoSeEnviaAunqueOtroUsuarioEsteRecordado() {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "", "", 0, "");
        esperarPantalla(ingresar(NIT_EMISOR, "admin", "ADMIN_PASSWORD_PLACEHOLDER", true), MainActivity.class);
        esperarPantalla(ingresar(NIT_EMISOR, "vendedor", "clave123", false), MainActivity.class);
    }

    @Test
    public void elOjoMuestraYOcultaLaClave() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText clave = login.findViewById(R.id.txtClave);
        login.findViewById(R.id.btimgpassword).performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, clave.getInputType());
        login.findViewById(R.id.btimgpassword).performClick();
        assertTrue(clave.getTransformationMethod() instanceof PasswordTransformationMethod);
    }

    @Test
    public void alAbrirConDatosTraeLasFrasesDelEmisor() {
        guardarEmisor(NIT_EMISOR, REQUESTOR, "", "", 0, "");
        Robolectric.buildActivity(LoginActivity.class).setup();
        esperar(() -> "1".equals(LoginActivity.datosCertificacion.getFrase()));
        assertEquals("1", LoginActivity.datosCertificacion.getEscenario());
        assertEquals("Distribuidora La Esperanza, S.A.", LoginActivity.datosCertificacion.getRazonSocial());
        assertEquals("Sujeto a pagos trimestrales ISR", LoginActivity.datosCertificacion.getRegimen());
    }
}
