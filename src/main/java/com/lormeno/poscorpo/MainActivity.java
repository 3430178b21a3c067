/*
 * Hosts the main screens in one fragment container switched by a bottom navigation bar, starting
 * on FacturaFragment. The requestor and NIT passed from LoginActivity are kept and handed to
 * DatosFragment. The card-payment tab is shown or hidden from the static
 * LoginActivity.datosCertificacion through the static itemCobro and navigation_cobroTarjeta, which
 * init must set before mostrarOcultarPagoTarjeta is called. As a FacturaFragment.Actualizar it
 * also opens the search fragment on request.
 */
package com.lormeno.poscorpo;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationItemView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;

public class MainActivity extends AppCompatActivity implements FacturaFragment.Actualizar {


    BottomNavigationView bottomNavigationView;
    BottomNavigationItemView navigation_productos,navigation_factura,navigation_emitidos,navigation_configuracion,navigation_bac;
    /**
     * Static so the static mostrarOcultarPagoTarjeta can change it; it holds the view bound by the
     * most recent init.
     */
    public static BottomNavigationItemView navigation_cobroTarjeta;
    public static final String ARCHIVO_NAME = "datosEmpresa.txt";
    String dispositivo = "";

    String requestorNuevo="";
    String nitNuevo="";
    public static MenuItem itemCobro;
    /**
     * Set after the first default Back handling with an empty stack and cleared by actualizarItem.
     * While it is set, further Back presses skip super.onBackPressed.
     */
    boolean yaRegreso = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        init();
        // Extras are read after init. This works because requestorNuevo and nitNuevo are only used
        // when the settings tab is tapped. A missing extras bundle throws here and leaves both
        // empty.
        try {
            Intent intent = getIntent();
            requestorNuevo = intent.getExtras().getString("Requestor");
            nitNuevo = intent.getExtras().getString("NIT");
            System.out.println("requestor pasado por intent: "+requestorNuevo+" \nNIT = "+nitNuevo);
        }catch(Exception ex){
            Log.d("Entra al al catch123", ex.toString());
        }
    }

    public void init(){
        dispositivo = obtenerNombreDeDispositivo();
        navigation_productos = findViewById(R.id.navigation_productos);
        navigation_factura = findViewById(R.id.navigation_factura);
        navigation_emitidos = findViewById(R.id.navigation_emitidos);
        navigation_configuracion =findViewById(R.id.navigation_configuracion);
        navigation_cobroTarjeta = findViewById(R.id.navigation_cobroTarjeta);

        bottomNavigationView=findViewById(R.id.bottomNavigationView);
        itemCobro = bottomNavigationView.getMenu().findItem(R.id.navigation_cobroTarjeta);
        // The item is hidden first; mostrarOcultarPagoTarjeta then shows it for charge types 1 and
        // 2. Type 0, any other value or missing certification data leave it hidden.
        itemCobro.setVisible(false);
        System.out.println("debería ocultarse Cobro con tarjeta");
        System.out.println("debería mostrar o ocultar algo");
        mostrarOcultarPagoTarjeta();
        // The invoice item is selected before the listener is attached, so openFragment does not
        // run. The first FacturaFragment is added below without a back stack entry.
        bottomNavigationView.setSelectedItemId(R.id.navigation_factura);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, new FacturaFragment()).commit();

        bottomNavigationView.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_productos:
                        openFragment(ProductosFragment.newInstance("", ""));
                        return true;
                    case R.id.navigation_factura:
                        System.out.println("esta visible lo de la tarjeta = "+itemCobro.isVisible());
                        openFragment(FacturaFragment.newInstance("", ""));
                        return true;
                    case R.id.navigation_emitidos:
                        if(LoginActivity.datosCertificacion == null || LoginActivity.datosCertificacion.getRequestor().isEmpty()){
                            openFragment(DoctosEmitidosFragment.newInstance("", ""));

                        }else{
                            openFragment(DoctosEmitidosFragment.newInstance("", ""));

                        }

                        return true;
                    case R.id.navigation_configuracion:
                        // Settings gets the requestor and NIT received from LoginActivity; they
                        // stay empty if the intent carried no extras.
                        openFragment(DatosFragment.newInstance(requestorNuevo,nitNuevo));
                        return true;
                    case R.id.navigation_cobroTarjeta:
                        // Types 1 and 2 open different payment fragments. Any other type consumes
                        // the tap without opening anything.
                        if(LoginActivity.datosCertificacion.getTipoCobro() == 1){
                            openFragment(VisaFragment.newInstance("",""));
                        }else if(LoginActivity.datosCertificacion.getTipoCobro() == 2){
                            openFragment(BacFragment.newInstance("",""));
                        }
                        return true;
                }

                return false;
            }

            // Each tab replaces the container and records the transaction on the back stack, so
            // Back returns to the fragment shown before.
            private void openFragment(Fragment fragment) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,fragment).addToBackStack(null).addToBackStack(null).commit();
            }
        });
    }

    public void abrir(Fragment f){
        // Public counterpart of openFragment, used by actualizarItem.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container,f).addToBackStack(null).commit();
    }

    @Override
    public void actualizarItem() {
        // Clearing the flag lets the next Back press with an empty stack use default handling
        // again before the search fragment opens.
        yaRegreso = false;
        abrir(fragment_busqueda.newInstance());
    }

    @Override
    public void onBackPressed() {
        //verificar si tiene fragment abierto
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            // Only the first Back press with an empty stack runs the default handling; the flag
            // blocks later ones until actualizarItem resets it.
            if (yaRegreso == false) {
                super.onBackPressed();
                yaRegreso = true;
            }
            //no hay mas fragment
            getFragmentManager().popBackStack();

        }

    }

    public static String obtenerNombreDeDispositivo() {
        // Example: manufacturer "acme" and model "X1" give "Acme X1". Model "acme X1" starts with
        // the manufacturer and also gives "Acme X1". The check is case-sensitive, so manufacturer
        // "Acme" with model "acme X1" gives "Acme acme X1".
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return primeraLetraMayuscula(model);
        }
        return primeraLetraMayuscula(manufacturer) + " " + model;
    }
    private static String primeraLetraMayuscula(String str) {
        // Null or empty input yields "", and an already uppercase first letter returns the string
        // unchanged.
        if (str == null || str.length() == 0) {
            return "";
        }
        char primeraLetra = str.charAt(0);
        if (Character.isUpperCase(primeraLetra)) {
            return str;
        } else {
            return Character.toUpperCase(primeraLetra) + str.substring(1);
        }
    }

    public static void mostrarOcultarPagoTarjeta(){
        // It relies on init having set itemCobro and navigation_cobroTarjeta. Cases 1 and 2 show
        // the item, each with its own title, and 0 hides it. Other values, or null certification
        // data, change nothing.
        if(LoginActivity.datosCertificacion != null){
            System.out.println("entra a mostrar o ocultar algo el tipo es = "+LoginActivity.datosCertificacion.getTipoCobro());
            switch (LoginActivity.datosCertificacion.getTipoCobro()){
                case 1:
                    navigation_cobroTarjeta.setVisibility(View.VISIBLE);
                    itemCobro.setVisible(true);
                    itemCobro.setTitle("VisaNet");
                    break;
                case 2:
                    navigation_cobroTarjeta.setVisibility(View.VISIBLE);
                    itemCobro.setVisible(true);
                    itemCobro.setTitle("BAC");
                    break;
                case 0:
                    itemCobro.setVisible(false);
                    break;
            }
        }
    }
}
