/*
 * Checks that the card-payment menu item follows the processor switch saved on the settings
 * screen: hidden when none is saved, titled VisaNet or BAC when one is, and the payment screen
 * shows that name with the cart total.
 */
package com.lormeno.poscorpo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class CobroTarjetaTest extends PruebaBase {

    /**
     * Flips the given switch, saves the form, then drains the main looper so the menu reflects the
     * saved choice before the caller checks it.
     */
    static void guardarCobro(MainActivity main, int interruptor) {
        abrir(main, R.id.navigation_configuracion);
        main.findViewById(interruptor).performClick();
        main.findViewById(R.id.btnAgregar).performClick();
        idle();
    }

    static String pantallaDeCobro(MainActivity main) {
        abrir(main, R.id.navigation_cobroTarjeta);
        View raiz = main.findViewById(android.R.id.content);
        return texto(raiz, R.id.txtProcesador) + " " + texto(raiz, R.id.txtMontoCobro);
    }

    @Test
    public void elCobroSigueLoQueSeGuardaEnConfiguracion() {
        guardarProducto("A01", "Aceite", "25.50", 3, 1);
        MainActivity main = entrar();
        assertFalse(MainActivity.itemCobro.isVisible());
        main.findViewById(R.id.btnPrincipal1).performClick();
        abrir(main, R.id.navigation_configuracion);
        escribir(main, R.id.txtNIT, NIT_EMISOR);
        escribir(main, R.id.txtRequestor, REQUESTOR);

        guardarCobro(main, R.id.switchVisaNET);
        assertTrue(MainActivity.itemCobro.isVisible());
        assertEquals("VisaNet", MainActivity.itemCobro.getTitle().toString());
        assertEquals("VisaNet Q. 25.50", pantallaDeCobro(main));

        guardarCobro(main, R.id.switchBAC);
        assertEquals("BAC", MainActivity.itemCobro.getTitle().toString());
        assertEquals("BAC Q. 25.50", pantallaDeCobro(main));

        // Saving BAC a second time toggles it off, leaving no processor saved, so the item hides.
        guardarCobro(main, R.id.switchBAC);
        assertFalse(MainActivity.itemCobro.isVisible());
    }
}
