package utilidades;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.widget.Toast;

/**
 * Short messages and the one loading dialog that the screens share.
 */
public class Mensaje {
    /**
     * The loading dialog last shown by ShowCarga; whoever waits for the answer dismisses it.
     */
    public static Dialog carga;

    /**
     * tipo 1 informs, any other value warns; a warning stays on screen longer.
     */
    public static void ShowMensaje(Context context, String mensaje, int tipo) {
        Toast.makeText(context, mensaje, tipo == 1 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    public static void ShowCarga(Activity activity) {
        carga = ProgressDialog.show(activity, null, "Procesando...", true, false);
    }
}
