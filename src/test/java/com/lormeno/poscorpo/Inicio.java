package com.lormeno.poscorpo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import servidor.ServidorFel;

/**
 * The start (the README's start command; its name keeps it out of the test run): points the app
 * at the stub server, or at -Dservidor=URL, opens the launcher screen that the manifest names,
 * prints the texts it shows and writes a screenshot to target/inicio/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Inicio {

    @Test
    public void abrirLaApp() throws Exception {
        String servidor = System.getProperty("servidor");
        if (servidor == null) {
            servidor = ServidorFel.iniciar(0, new File("stubs/datos")).url();
        }
        LoginActivity.urlCertificacion = servidor + "/webservicefront/factwsfront.asmx";
        LoginActivity.urlConsultaNIT = servidor + "/getnit/ConsultaNIT.asmx?WSDL";
        LoginActivity.urlWhatsapp = servidor + "/enviarWhatsapp/enviar.php";
        System.out.println("Servidor: " + servidor);

        Context app = RuntimeEnvironment.getApplication();
        Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> pantalla = Class.forName(lanzador.getComponent().getClassName()).asSubclass(Activity.class);
        View raiz = Robolectric.buildActivity(pantalla, lanzador).setup().get().getWindow().getDecorView();
        System.out.println("Pantalla: " + pantalla.getSimpleName());
        imprimirTextos(raiz);

        Bitmap captura = Bitmap.createBitmap(raiz.getWidth(), raiz.getHeight(), Bitmap.Config.ARGB_8888);
        raiz.draw(new Canvas(captura));
        File archivo = new File("target/inicio/pantalla.png");
        archivo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(archivo)) {
            captura.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Captura: " + archivo.getAbsolutePath());
    }

    static void imprimirTextos(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof EditText && ((EditText) v).getText().length() == 0) {
            System.out.println("  [" + ((EditText) v).getHint() + "]");
        } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                imprimirTextos(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
