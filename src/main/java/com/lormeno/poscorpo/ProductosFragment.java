/*
 * Shows the registered products in a filterable list and lets the user add, edit, delete or
 * bulk-import them into the local SQLite table tbl_productos. init wires the views and builds an
 * InventarioCentralAdapter over Productos.productosList, the product list that the Productos
 * helpers refill from the database. Each change path reloads that list through those helpers,
 * refreshes the count label and notifies the adapter: the new/edit dialog returning "recargar", a
 * confirmed delete, and an import. An import reads a semicolon-separated text file from the
 * Downloads directory and inserts or updates one row per line, keyed by product code. init must
 * run before any filtering, click or reload, since those use the adapter and views it assigns.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import entidades.Productos;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import pl.droidsonroids.gif.GifImageView;

import utilidades.ConexionSQLHelper;
import utilidades.Mensaje;

public class ProductosFragment extends Fragment {
    LinearLayout btnNuevo;
    TextView txtFiltrar, txtCantidadProductoRegistrados;
    RecyclerView recyclerView;
    InventarioCentralAdapter adapter;
    List<Productos> listaProductos;
    /**
     * Product action menu built by initDialog; it is replaced on every row tap.
     */
    Dialog dialog;
    /**
     * Buttons of the action menu, looked up again each time initDialog builds it.
     */
    Button btnCancelar, btnEliminar, btnEditar;
    Activity activity;
    /**
     * File name looked for in the external Downloads directory when importing.
     */
    private static final String PRODUCTS_NAME = "productos.txt";
    FloatingActionButton importarProductos;

    public ProductosFragment() {
        // Required empty public constructor
    }

    public static ProductosFragment newInstance(String param1, String param2) {
        return new ProductosFragment();
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_productos, container, false);
        // Views are bound and listeners attached before the view is returned, so the fragment is
        // usable as soon as it is shown.
        init(vista);
        return vista;
    }

    @RequiresApi(api = Build.VERSION_CODES.R)
    public void init(View vista) {
        btnNuevo = vista.findViewById(R.id.btnNuevo);
        recyclerView = vista.findViewById(R.id.recyclerProductosRegistrados);
        txtCantidadProductoRegistrados = vista.findViewById(R.id.txtCantidadProductoRegistrados);
        importarProductos = vista.findViewById(R.id.importarProductos);
        importarProductos.setOnClickListener(view -> dialogoConfirmacion());

        // Placeholder only; it is replaced below by the shared product list before the adapter is
        // built.
        listaProductos = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        txtFiltrar = vista.findViewById(R.id.txtFiltrar);

        txtFiltrar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming means leading or trailing spaces never change the match; the adapter's
                // Filter does the actual narrowing of rows.
                String text = s.toString().trim();

                adapter.getFilter().filter(text);
            }
        });

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity().getApplicationContext()));

        listaProductos = Productos.productosList;
        calcularCantidadProductos();
        adapter = new InventarioCentralAdapter(listaProductos);
        // The tapped row's adapter position indexes listaProductos to choose which product the
        // action menu works on.
        adapter.setOnClickListener(view -> {
            initDialog(listaProductos.get(recyclerView.getChildAdapterPosition(view)));
        });
        recyclerView.setAdapter(adapter);

        btnNuevo.setOnClickListener(view -> {
            NuevoProductoFragment dialogoNuevo = new NuevoProductoFragment();
            // The listener is registered before the dialog is shown so its result is not missed,
            // and registering again on each tap replaces the earlier listener for the "result"
            // key; only an "action" of "recargar" reloads, and a missing value reads as null and
            // is ignored.
            getParentFragmentManager().setFragmentResultListener("result", ProductosFragment.this, new FragmentResultListener() {
                @Override
                public void onFragmentResult(String key, Bundle bundle) {
                    String result = bundle.getString("action");
                    if(result != null && result.equals("recargar"))
                        actualizarLista();

                }
            });
            dialogoNuevo.show(getParentFragmentManager(), "Dialogo Registrar Producto");
        });
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The host must be an Activity; any other context makes attachment fail with a
        // RuntimeException.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {
            throw new RuntimeException(context.toString() + " implementer onFragmenteInteractionListener 123");
        }
    }

    /**
     * Clears the current list, refills it from the database through getItems, then updates the
     * count and redraws every row.
     */
    public void actualizarLista() { //recargar lista

        listaProductos.clear();

        listaProductos = getItems();
        calcularCantidadProductos();
        adapter.notifyDataSetChanged();
    }

    /**
     * Confirmation dialog for deleting one product; it can be dismissed with back or outside taps,
     * and only "accept" touches the database.
     */
    public void ShowPregunta(Productos producto) {
        Dialog dialogoPregunta = new Dialog(getActivity());
        dialogoPregunta.setContentView(R.layout.dialog_mensaje);
        dialogoPregunta.setCancelable(true);
        dialogoPregunta.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        TextView txtDescripcionMensaje = dialogoPregunta.findViewById(R.id.txtmensajedialog);
        Button btnAceptar = dialogoPregunta.findViewById(R.id.btaceptarmensaje);
        Button btnCancelar = dialogoPregunta.findViewById(R.id.btcancelarmensaje);
        GifImageView img = dialogoPregunta.findViewById(R.id.imagemensaje);
        txtDescripcionMensaje.setText("Realmente deseas Eliminar: "+producto.getNombre()+"?");
        btnCancelar.setVisibility(View.VISIBLE);
        img.setBackgroundResource(R.drawable.warning);
        btnAceptar.setOnClickListener(new View.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(View view) {
                ConexionSQLHelper bd = new ConexionSQLHelper(getActivity().getApplicationContext());

                // After the delete, the shared list is reloaded from the database so the count and
                // rows match the table, not just the removed item.
                Productos.eliminarProducto(producto, bd);

                Productos.llenarArregloProductos(bd);
                listaProductos = Productos.productosList;
                calcularCantidadProductos();
                adapter.notifyDataSetChanged();

                dialogoPregunta.dismiss();
            }

        });
        btnCancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialogoPregunta.dismiss();
            }
        });
        dialogoPregunta.show();
    }

    /**
     * Fills both the product list and the main-product list from the database and returns the
     * shared product list.
     */
    private List<Productos> getItems() {
        ConexionSQLHelper bd = new ConexionSQLHelper(getActivity().getApplicationContext());
        Productos.llenarArregloProductos(bd);
        Productos.llenarArregloProductosPrincipales(bd);
        return Productos.productosList;
    }

    /**
     * The menu is not cancelable, so only its three buttons close it; edit opens the product form
     * with this product and leaves the menu open, while delete closes the menu first and then asks
     * for confirmation.
     */
    public void initDialog(Productos producto){

        dialog = new Dialog(getActivity());
        dialog.setContentView(R.layout.menu_conceptual_producto);
        dialog.getWindow().setBackgroundDrawable(getActivity().getDrawable(R.drawable.background));
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        btnEditar = dialog.findViewById(R.id.btnEditar);
        btnEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NuevoProductoFragment dialogoEditar = NuevoProductoFragment.newInstance(producto);
                // Same result contract as the new-product dialog: "recargar" under "action"
                // triggers a reload.
                getParentFragmentManager().setFragmentResultListener("result", ProductosFragment.this, new FragmentResultListener() {
                    @Override
                    public void onFragmentResult(String key, Bundle bundle) {
                        String result = bundle.getString("action");
                        if(result != null && result.equals("recargar"))
                            actualizarLista();

                    }
                });

                dialogoEditar.show(getParentFragmentManager(), "Dialogo Registrar Producto");
            }
        });
        btnCancelar = dialog.findViewById(R.id.btnCancelarE);

        btnCancelar.setOnClickListener(view -> {
            dialog.dismiss();
        });
        btnEliminar = dialog.findViewById(R.id.btnEliminar);
        btnEliminar.setOnClickListener(view -> {
            dialog.dismiss();
            ShowPregunta(producto);
        });
        dialog.show();
    }
    /**
     * Label reflects the current list size, e.g. 12 products gives "Productos registrados: 12".
     */
    public void calcularCantidadProductos(){
        int cantidad = listaProductos.size();
        txtCantidadProductoRegistrados.setText("Productos registrados: "+cantidad);
    }
    /**
     * Builds the path external storage/Download/productos.txt and asks before importing; existence
     * is not checked here, so a missing file shows up as the error message from readFile.
     */
    public void dialogoConfirmacion(){
        File file = new File(Environment.getExternalStorageDirectory()
                + "/"
                + Environment.DIRECTORY_DOWNLOADS,
                PRODUCTS_NAME);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Importar");
        builder.setMessage("Importar el archivo encontrado?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.N)
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                readFile(file);
                // The reload runs even when the read failed, redrawing from whatever the table now
                // holds.
                actualizarLista();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();

            }
        });
        builder.show();
    }
    /**
     * Each line is written to the database as soon as it is read, so rows before a failing line
     * stay saved; any exception, such as a missing file or a short line, stops the loop and shows
     * the error text with message type 2.
     */
    public void readFile(File file) {

        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder builder = new StringBuilder();
            String text;

            while ((text = bufferedReader.readLine()) != null) {
                builder.append(text).append("\n");
                registrarProductos(text);
            }
        }
        catch (Exception e){
            Mensaje.ShowMensaje(getActivity(), "No se pudo importar error:\n" + e.toString(), 2);
        }
        finally {
            try {
                // Close errors are ignored so they cannot replace the import error already shown.
                inputStream.close();
            } catch (Exception e1) {
            }
        }


    }
    /**
     * Inserts or updates one product from one file line; for example "A1; Agua ;1.50;SI" stores
     * codigo "A1", nombre "Agua", precioMenor "1.50", estado 1 and idCategoia 6, while any fourth
     * field other than exento or si (in any case) gives idCategoia 1.
     */
    public void registrarProductos(String text){
        ConexionSQLHelper bd = new ConexionSQLHelper(getActivity().getApplicationContext());
        SQLiteDatabase db = bd.getWritableDatabase();
        //formato "codigo;nombre;precio;exento o categoria"

        String[] datosProducto = text.split(";");
        // A line with fewer than four fields throws ArrayIndexOutOfBoundsException while filling
        // these values, which readFile catches and which ends the import.
        ContentValues values = new ContentValues();

        values.put("codigo", datosProducto[0].trim());
        values.put("nombre", datosProducto[1].trim());
        values.put("precioMenor", datosProducto[2].trim());
        values.put("estado", 1);
        if(datosProducto[3].trim().trim().equalsIgnoreCase("exento") || datosProducto[3].trim().trim().equalsIgnoreCase("si")) {
            values.put("idCategoia", 6);
        }
        else values.put("idCategoia", 1);
        // Upsert by code: when a row with this code exists, the first column of the first match is
        // taken as its id and that row is updated; otherwise a new row is inserted.
        Cursor c = db.rawQuery("select * from tbl_productos where codigo = ?", new String[]{datosProducto[0].trim()});
        if(c.getCount() >= 1) {
            c.moveToFirst();
            db.update("tbl_productos", values, "id=?", new String[]{c.getInt(0)+""});
        }
        else {
            db.insert("tbl_productos", "id", values);
        }
        c.close();
        // Each line opens and closes its own database connection.
        db.close();


    }
}
