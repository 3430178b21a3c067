/*
 * Shows a dialog that adds an unregistered, typed-in item straight to the shared cart through
 * Carrito.agregar. The price, quantity or amount, description and category are read when Aceptar
 * is tapped. The category decides whether the entered number is a quantity or a money amount, and
 * the subtotal follows from that. On success the dialog posts a "result" fragment result and
 * dismisses; on any failure it stays open. The back key is routed to the close button while the
 * dialog is resumed.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.KeyListener;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import entidades.Carrito;
import entidades.Productos;

import java.math.BigDecimal;
import java.math.MathContext;

import utilidades.Categorias;
import utilidades.Mensaje;

public class ProductoSinRegistrarFragment extends DialogFragment implements KeyListener {


    LinearLayout btnAceptar, btnCerrar;
    EditText txtDescripcion, txtPrecio, txtCantidad;
    CheckBox checkboxExento;
    Spinner spinnerCategoria;
    /**
     * Division needs a MathContext: 3 ÷ 2.50 ends, but 1 ÷ 3 has no exact decimal result and would
     * throw without one.
     */
    MathContext mathContext = MathContext.DECIMAL128;

    public ProductoSinRegistrarFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored and a plain instance is returned.
     */
    public static ProductoSinRegistrarFragment newInstance(String param1, String param2) {
        return new ProductoSinRegistrarFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The dialog exists by onResume, and each resume installs a fresh listener.
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if ((keyCode == KeyEvent.KEYCODE_BACK)) {
                    // Only ACTION_UP triggers the click, so one press clicks once rather than on
                    // both down and up; returning false also leaves the key to the dialog's
                    // default handling.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        btnCerrar.performClick();
                    }

                }
                return false;
            }
        });
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.producto_libre, container, false);
        init(root);
        return root;
    }

    public void init(View root) {
        btnAceptar = root.findViewById(R.id.btnAceptar);
        txtDescripcion = root.findViewById(R.id.txtDescripcion);
        txtPrecio = root.findViewById(R.id.txtPrecio);
        txtCantidad = root.findViewById(R.id.txtCantidad);
        spinnerCategoria = root.findViewById(R.id.spinnerCategoria);
        btnCerrar = root.findViewById(R.id.btnCerrar);
        checkboxExento = root.findViewById(R.id.checkboxExento);
        btnCerrar.setOnClickListener(view -> {
            dismiss();

        });

        ArrayAdapter<Categorias> arrayAdapterCat = new ArrayAdapter<Categorias>(getActivity(), R.layout.support_simple_spinner_dropdown_item, Categorias.categoriasList);
        spinnerCategoria.setAdapter(arrayAdapterCat);

        // Any parse failure (empty or non-numeric price or quantity) or a null category selection
        // lands in the catch. Nothing is added, the dialog stays open and a message says why.
        btnAceptar.setOnClickListener(view -> {
            try {
                Productos producto = new Productos();
                BigDecimal precioSelect = new BigDecimal(txtPrecio.getText().toString().trim());
                // The quantity is read from the typed text, so a typed 0.1 stays 0.1.
                double cantidadVenta = Double.parseDouble(txtCantidad.getText().toString().trim());
                System.out.println("precioSelec = " + precioSelect + "     cantidad venta = " + cantidadVenta);
                // The cart uses this BigDecimal from the same text, not the double above.
                producto.setCantVenta(new BigDecimal(txtCantidad.getText().toString().trim()));
                producto.setPrecioSeleccionado(precioSelect);
                producto.setPrecio1(precioSelect);

                producto.setNombre(txtDescripcion.getText().toString().trim());
                producto.setIdCategoria(((Categorias) spinnerCategoria.getSelectedItem()).getId());
                // Category id 6 marks the item exempt and prefixes the name, so "Pan" becomes
                // "*Pan".
                if (producto.getIdCategoria() == 6) {
                    producto.setExento(true);
                    producto.setNombre("*" + producto.getNombre());

                }

                BigDecimal subtotal = BigDecimal.ZERO;
                // For categories 2–4 and 8–13, the entered value is an amount of money: it is the
                // subtotal, and the quantity becomes gallons = amount ÷ price. For example, 3 at
                // price 2.50 gives subtotal 3 and 1.2 gallons here, and 7.50 otherwise.
                if ((producto.getIdCategoria() >= 2 && producto.getIdCategoria() <= 4) ||
                        (producto.getIdCategoria() >= 8 && producto.getIdCategoria() <= 13)
                ) {
                    subtotal = producto.getCantVenta();
                    // A price of 0 makes this division throw ArithmeticException, which ends in
                    // the catch below.
                    producto.setCantVenta(subtotal.divide(precioSelect, mathContext));


                } else {
                    // DECIMAL128 caps the product at 34 significant digits.
                    subtotal = producto.getCantVenta().multiply(precioSelect, mathContext);


                }

                producto.setSubtotal(subtotal);

                // The item enters the shared cart before the result is posted, so a listener
                // reading the cart already sees it.
                Carrito.agregar(producto);


                Bundle bundle = new Bundle();
                // The value is empty; listeners react to the "result" key itself.
                bundle.putString("lista_productos", "");
                getParentFragmentManager().setFragmentResult("result", bundle);
                dismiss();
            } catch (Exception ex) {
                Mensaje.ShowMensaje(getActivity().getApplicationContext(), "Precio o cantidad invalida", 2);
            }
        });

        // This needs the dialog to exist, as in NuevoProductoFragment.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);


    }

    Activity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {

            throw new RuntimeException(context.toString()
                    + " implementer onDatosEnvioFragmenteInteractionListener 123");
        }
    }

    @Override
    public void clearMetaKeyState(View view, Editable editable, int states) {

    }

    @Override
    public int getInputType() {
        // Returning 0 means TYPE_NULL, no text input type.
        return 0;
    }

    @Override
    public boolean onKeyDown(View view, Editable editable, int keyCode, KeyEvent keyEvent) {
        System.out.println("hola 1");
        // The back key is consumed here; every other key falls through as unhandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            System.out.println("no hacer nada");
            return true;
        }
        return false;

    }

    @Override
    public boolean onKeyOther(View view, Editable editable, KeyEvent keyEvent) {
        return false;
    }

    /**
     * Key-up is never handled here.
     */
    @Override
    public boolean onKeyUp(View view, Editable editable, int keyCode, KeyEvent keyEvent) {
        return false;
    }
}
