package entidades;

import android.util.Log;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * Cart shared by the whole app through static state; nombre and nit start empty.
 */
public class Carrito {
    public static ArrayList<Productos> productos = new ArrayList<>();
    public static String nombre = "", nit = "";

    /**
     * Lines with the same name merge by summing cantVenta, e.g. 2 + 3 gives 5, and subtotal on the
     * existing line. A line with no name match is appended. A null name throws.
     */
    public static void agregar (Productos producto) {
        int posicion = -1;

        for (int i=0;i < productos.size();i++){
            Log.i("calculo","Entro al ciclo");
            Productos articulo = productos.get(i);
            if (producto.getNombre().equals(articulo.getNombre())){
                Log.i("calculo","coinciden");

                BigDecimal cantVenta = articulo.getCantVenta();
                Log.i("calculo","cantidad actual"+ articulo.getCantVenta());
                Log.i("calculo","cantidad viene"+ producto.getCantVenta());

                BigDecimal suma = cantVenta.add(producto.getCantVenta());
                Log.i("calculo","suma"+ suma);

                articulo.setCantVenta(suma);
                articulo.setSubtotal(articulo.getSubtotal().add(producto.getSubtotal()));
                Log.i("calculo","cantidad nuevoa"+ articulo.getCantVenta());

                productos.set(i,articulo);
                posicion = i;
            }
        }
        Log.i("calculo","si"+ posicion);

        if (posicion == -1){
            productos.add(producto);
        }
    }
}
