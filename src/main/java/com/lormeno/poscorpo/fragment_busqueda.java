/*
 * Shows a product list that the user narrows by typing, then adds products from it to the shared
 * cart through a quantity dialog. onCreateView calls init, which copies the loaded product list
 * into the adapter, sends each edit of the filter field to buscarCodigo and opens initDialog for a
 * tapped row. The dialog's accept button reads price and quantity, builds a new Productos whose
 * subtotal and sold quantity depend on the category, and passes it to Carrito.agregar. initDialog
 * builds its Dialog on the Activity kept by onAttach, so it must run after the fragment is
 * attached.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import entidades.Carrito;
import entidades.Productos;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import utilidades.Mensaje;

public class fragment_busqueda extends Fragment {

    List<Productos> listaProductos;
    RecyclerView recyclerView;
    InventarioCentralAdapter adapter;
    Dialog dialog;
    ImageView borrar;
    Button regresar;
    TextView txtFiltrar;
    Button btnAceptar;
    Button btnCancelar;
    Activity activity;

    /**
     * Precision for the cart arithmetic in the accept handler: 34 significant digits, rounding
     * half-even. A division such as 100 ÷ 28.10 does not terminate, so without a MathContext
     * BigDecimal.divide would throw instead of returning a rounded quotient.
     */
    MathContext mathContext = MathContext.DECIMAL128;

    /**
     * Takes no arguments and sets no Bundle; the fragment reads all its data from the static
     * Productos list when its view is built.
     */
    public static fragment_busqueda newInstance(){
        return new fragment_busqueda();
    }

    //Relacionamos el fragmeno con el activity
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any host that is not an Activity is refused with a RuntimeException, so activity is
        // non-null once attach succeeds, and initDialog depends on that.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " implementer onDatosEnvioFragmenteInteractionListener 123");
        }
    }

    public fragment_busqueda() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View vista = inflater.inflate(R.layout.fragment_busqueda, container, false);
        // init must run before the view is returned so that the list, the filter and the buttons
        // are wired when the view is shown.
        init(vista);
        return vista;
    }

    /**
     * Wires every view of the fragment: the filter field feeds buscarCodigo, a row tap opens
     * initDialog for that product, the back button leaves the screen and the erase icon empties
     * the filter.
     */
    public void init(View vista) {
        recyclerView=vista.findViewById(R.id.recyclerProductosBusqueda);
        recyclerView.setHasFixedSize(true);

        txtFiltrar = vista.findViewById(R.id.txtFiltrar);
        txtFiltrar.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s,int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Filtering runs after every change, on the trimmed text, so "  gas " and "gas"
                // filter alike; clearing the field sends "".
                buscarCodigo(s.toString().trim());
            }

            @Override
            protected void finalize() throws Throwable {
                super.finalize();
            }
        });
        // Focus goes to the filter field so that typing starts filtering at once.
        txtFiltrar.requestFocus();
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        // A new ArrayList holding the same Productos objects: reloading or clearing the static
        // list later does not change what this adapter holds, but edits to a product object are
        // seen through both.
        listaProductos = new ArrayList<>(Productos.productosList);
        adapter= new InventarioCentralAdapter(listaProductos);
        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped view's adapter position indexes listaProductos, and that product is
                // what the dialog shows.
                Productos prod = listaProductos.get(recyclerView.getChildAdapterPosition(v));
                initDialog(prod);
            }
        });
        recyclerView.setAdapter(adapter);

        borrar = vista.findViewById(R.id.btborrarbusqueda);

        regresar = vista.findViewById(R.id.btregresar);
        regresar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the press to the Activity's back handling, as the system back key would.
                requireActivity().onBackPressed();
            }
        });

        borrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting empty text fires afterTextChanged, so the list is filtered again with
                // "".
                txtFiltrar.setText("");
            }
        });

    }

    /**
     * Builds a fresh dialog for each tapped product and keeps it in dialog so the button handlers
     * can dismiss it. The product passed in is only read: its price fills the price field, its
     * category picks the layout and icon, and the accept handler copies its name and category into
     * a new object.
     */
    public void initDialog(Productos producto)
    {
        // Uses the Activity stored by onAttach as the dialog's context.
        dialog = new Dialog(activity);
        dialog.setContentView(R.layout.cantidad_dialog);
        EditText txtCantidad= dialog.findViewById(R.id.txtCantidad);
        EditText txtPrecioA = dialog.findViewById(R.id.txtPrecio);
        EditText txtDescuento = dialog.findViewById(R.id.txtDescuento);
        ImageView iconoCategorias = dialog.findViewById(R.id.imageView2);
        // Shows the price with two decimals, rounded half-even: 28.105 shows as 28.10 and 28.115
        // as 28.12. The user may overwrite it, and the accept handler uses whatever is in the
        // field.
        txtPrecioA.setText(producto.getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString());
        // For categories 2–4 the first field takes an amount of money rather than a quantity, and
        // the discount field is hidden; the subtotal below uses that amount directly, and the
        // gallons are that amount ÷ the price.
        if(producto.getIdCategoria() == 2 || producto.getIdCategoria() == 3 || producto.getIdCategoria() == 4){
            txtCantidad.setHint("MONTO");
            txtDescuento.setVisibility(View.INVISIBLE);
            iconoCategorias.setImageResource(R.drawable.gasolinera);
            iconoCategorias.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        // These are separate ifs, not else-if, but each category matches at most one of them;
        // categories outside 2 to 6 keep the icon from the dialog layout.
        if(producto.getIdCategoria() == 5) {
            iconoCategorias.setImageResource(R.drawable.hospedajeimagen);
            iconoCategorias.setBackgroundColor(getResources().getColor(android.R.color.white));
        }
        if(producto.getIdCategoria() == 6) {
            iconoCategorias.setImageResource(R.drawable.medicamento);
            iconoCategorias.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        dialog.getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.background));
        // Touching outside the dialog or pressing back closes it without adding anything.
        dialog.setCancelable(true);

        // Replaced for each new dialog; the handler below refers only to the text fields of this
        // dialog.
        btnAceptar = dialog.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    // A new object rather than the list's own, so cart changes never touch the
                    // catalogue entry.
                    Productos prod = new Productos();
                    System.out.println("precio A = " + txtPrecioA.getText().toString().trim());
                    System.out.println("cantidad = " + txtCantidad.getText().toString().trim());
                    // An empty or non-numeric price or quantity throws here; the catch below says
                    // so, the dialog stays open and nothing reaches the cart.
                    BigDecimal precioSeleccionado = new BigDecimal(txtPrecioA.getText().toString().trim());
                    // cantidadVenta only checks that the quantity parses and is printed below; the
                    // stored quantity is built from the same text as a BigDecimal.
                    double cantidadVenta = Double.parseDouble(txtCantidad.getText().toString().trim());
                    if (!txtDescuento.getText().toString().trim().isEmpty())
                    {
                        // Only validates the discount; it is not applied to the product
                        BigDecimal descuento = new BigDecimal(txtDescuento.getText().toString().trim());
                    }
                    System.out.println("precioSelec = " + precioSeleccionado + "     cantidad venta = "+cantidadVenta);
                    // The typed text is kept as it is, so a quantity of 1.1 stays 1.1.
                    prod.setCantVenta(new BigDecimal(txtCantidad.getText().toString().trim()));
                    prod.setPrecioSeleccionado(precioSeleccionado);
                    // Both price fields get the price from the field, so an edited price replaces
                    // the catalogue price on the cart line.
                    prod.setPrecio1(precioSeleccionado);
                    prod.setNombre(producto.getNombre());
                    prod.setIdCategoria(producto.getIdCategoria());
                    // Category 6 lines are marked exempt and named with a leading "*". Since
                    // Carrito merges by name, they never merge with a line of the same product
                    // that lacks the star.
                    if (producto.getIdCategoria() == 6) {
                        prod.setExento(true);
                        prod.setNombre("*" + producto.getNombre());
                    }

                    BigDecimal subtotal = BigDecimal.ZERO;

                    // Categories 2–4 and 8–13 take the entered value as the subtotal itself and
                    // sell amount ÷ price gallons, e.g. 100 at 28.10 is 3.5587… gallons; all
                    // others multiply quantity by price, e.g. 2.5 × 4.00 = 10.000.
                    if ((producto.getIdCategoria() >= 2 && producto.getIdCategoria() <= 4) || (producto.getIdCategoria() >= 8 && producto.getIdCategoria() <= 13)) {
                        System.out.println("tiene una categoria 2 a 4 o 8 a 13");
                        subtotal = prod.getCantVenta();
                        // A price of zero makes this division throw ArithmeticException, which the
                        // catch reports like any other bad input.
                        prod.setCantVenta(subtotal.divide(precioSeleccionado, mathContext));
                    } else {
                        System.out.println("NO tiene una categoria 2 a 4");
                        subtotal = prod.getCantVenta().multiply(precioSeleccionado, mathContext);
                    }

                    System.out.println(subtotal.toString() + " <- subtotal en Aceptar");
                    // Carrito.agregar adds this value to an existing line of the same name.
                    prod.setSubtotal(subtotal);

                    // Reached only if every parse and calculation above succeeded; the dialog
                    // closes right after.
                    Carrito.agregar(prod);
                    dialog.dismiss();
                } catch (Exception e)
                {
                    System.out.println("error en Lista Productos Venta 2 = " + e.toString());
                    // Uses the application context; the dialog stays open so the user can correct
                    // the fields.
                    Mensaje.ShowMensaje(getActivity().getApplicationContext(), "Precio o cantidad invalida", 2);
                }
            }
        });
        btnCancelar=dialog.findViewById(R.id.btnCancelar);
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes without touching the cart.
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Hands the text to the adapter's filter, which chooses the rows shown; the matching rules
     * belong to the adapter.
     */
    public void buscarCodigo(String newText) {

        adapter.getFilter().filter(newText);
        adapter.notifyDataSetChanged();
    }
}
