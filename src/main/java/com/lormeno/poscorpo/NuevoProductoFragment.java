/*
 * Shows a dialog form that creates a new product row in tbl_productos, or updates an existing one
 * when a product is supplied. A supplied product puts the dialog in edit mode and fills the form.
 * On save, validarCampos checks the fields in order and stops at the first failure with a toast.
 * Only then does registrarProductos write the row, post the "result" fragment result with action
 * "recargar" to the parent fragment manager, and dismiss. The category spinner is backed by the
 * shared Categorias.categoriasList.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import entidades.Productos;

import java.math.BigDecimal;
import java.math.RoundingMode;

import utilidades.Categorias;
import utilidades.ConexionSQLHelper;

public class NuevoProductoFragment extends DialogFragment {
    EditText txtCodigo, txtPrecio1, txtNombre, txtPosicion;
    LinearLayout btnGuardar;
    ArrayAdapter<Categorias> arrayAdapterCategorias;
    Spinner spinnerCat;
    /**
     * Null means create mode and non-null means edit mode; it is set by the constructor or
     * restored from the arguments in onCreate.
     */
    Productos productoEditar;

    public NuevoProductoFragment() {
    }

    public NuevoProductoFragment(Productos productoEditar) {
        this.productoEditar = productoEditar;
    }


    /**
     * Passes the product in the arguments too, so a fragment the system recreates through the
     * empty constructor still edits it.
     */
    public static NuevoProductoFragment newInstance(Productos producto) {
        NuevoProductoFragment fragment = new NuevoProductoFragment(producto);
        Bundle args = new Bundle();
        args.putSerializable("producto", producto);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the serialized product back under "producto" keeps edit mode after the system
        // recreates the fragment through the empty constructor.
        if (getArguments() != null) productoEditar = (Productos) getArguments().getSerializable("producto");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_nuevo_producto, container, false);
        init(root);
        return root;
    }

    Activity activity;

    public void init(View root) {

        spinnerCat = root.findViewById(R.id.spinnerCat);
        // Spinner positions follow the order of Categorias.categoriasList, which iniciarProducto
        // relies on when it matches by id.
        arrayAdapterCategorias = new ArrayAdapter<Categorias>(getActivity(), R.layout.support_simple_spinner_dropdown_item, Categorias.categoriasList);
        spinnerCat.setAdapter(arrayAdapterCategorias);


        btnGuardar = root.findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(view -> registrarProductos());
        txtCodigo = root.findViewById(R.id.txtCodigo);
        txtPrecio1 = root.findViewById(R.id.txtPrecio);
        txtNombre = root.findViewById(R.id.txtNombre);
        txtPosicion = root.findViewById(R.id.txtPosicionProducto);


        // This must run after the views are bound and the adapter is set, because iniciarProducto
        // writes the text fields and selects a spinner position.
        if (productoEditar != null) {
            iniciarProducto();
        }

        // The fragment must be shown as a dialog here, since getDialog() returns null when it is
        // embedded as a plain fragment.
        getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }


    public void registrarProductos() {

        // A failed check writes nothing; validarCampos has already shown the reason.
        if (validarCampos()) {
            ConexionSQLHelper conn = new ConexionSQLHelper(getActivity().getApplicationContext());

            SQLiteDatabase db = conn.getWritableDatabase();

            ContentValues valores = new ContentValues();
            valores.put("codigo", txtCodigo.getText().toString().trim());
            valores.put("nombre", txtNombre.getText().toString().trim());
            // The price is stored as the trimmed text that validarCampos parsed as a BigDecimal.
            valores.put("precioMenor", txtPrecio1.getText().toString().trim());
            // Validation accepts an empty position, so "" can be stored here.
            valores.put("posicion", txtPosicion.getText().toString().trim());
            valores.put("estado", 1);//estado activo
            // validarCampos already dereferenced the selected category, so a null selection never
            // reaches this line.
            valores.put("idCategoia", ((Categorias) spinnerCat.getSelectedItem()).getId());


            if (productoEditar != null) {
                // The row is matched by the edited product's id, turned into a string for the
                // selection argument.
                db.update("tbl_productos", valores,
                        "id=?", new String[]{productoEditar.getId() + ""});
                getActivity().setResult(Activity.RESULT_OK);
                Toast.makeText(getActivity().getApplicationContext(), "Producto Actuzalido", Toast.LENGTH_SHORT).show();
            } else {
                db.insert("tbl_productos", "id", valores);
                Toast.makeText(getActivity().getApplicationContext(), "Producto Agregado", Toast.LENGTH_SHORT).show();
                // limpiar also empties the text fields, sets RESULT_OK on the activity and
                // dismisses.
                limpiar();
            }
            db.close();


            Bundle bundle = new Bundle();
            bundle.putString("action", "recargar");

            // Both branches post the same key and action, so one listener in the parent fragment
            // manager handles inserts and updates.
            getParentFragmentManager().setFragmentResult("result", bundle);
            dismiss();


        }


    }


    /**
     * The checks run in order: code, name, price, position. An empty price fails as well, because
     * new BigDecimal("") throws. For example, "12abc" fails at the price step.
     */
    public boolean validarCampos() {

        String codigo = txtCodigo.getText().toString().trim();
        String nombre = txtNombre.getText().toString().trim();
        String precioString = txtPrecio1.getText().toString().trim();
        String pos = txtPosicion.getText().toString().trim();
        BigDecimal precio = BigDecimal.ZERO;

        if (codigo.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), "Debe colocar un codigo", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (nombre.isEmpty()) {
            Toast.makeText(getActivity().getApplicationContext(), "Debe el nombre del producto", Toast.LENGTH_SHORT).show();
            return false;
        }
        try {
            precio = new BigDecimal(precioString);
        } catch (Exception e) {
            Toast.makeText(getActivity().getApplicationContext(), "el precio es invalido", Toast.LENGTH_SHORT).show();
            return false;
        }
        Productos prod = new Productos();
        // An empty position is allowed; "3.5" or "abc" fails verificarInt.
        if (!pos.trim().isEmpty()) {
            if (verificarInt(pos)) {
                prod.setPosicion(Integer.parseInt(pos.trim()));
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "La posición debe ser un número entero", Toast.LENGTH_SHORT).show();
                return false;
            }


        }


        prod.setNombre(nombre);
        prod.setCodigo(codigo);
        prod.setPrecio1(precio);
        prod.setEstado(1);
        prod.setIdCategoria(((Categorias) spinnerCat.getSelectedItem()).getId());
        return true;
    }


    public void limpiar() {
        txtPrecio1.setText("");
        txtCodigo.setText("");
        txtNombre.setText("");
        getActivity().setResult(Activity.RESULT_OK, null);
        dismiss();
    }


    /**
     * Returns true for any text Integer.parseInt accepts, such as "+7" or "-3"; "99999999999"
     * overflows int and returns false.
     */
    boolean verificarInt(String posicion) {
        try {
            Integer.parseInt(posicion);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    public void iniciarProducto() {
        if (productoEditar != null) {
            txtCodigo.setText(productoEditar.getCodigo());
            // Shows two decimals with HALF_EVEN rounding: 2.345 becomes 2.34 and 2.355 becomes
            // 2.36.
            txtPrecio1.setText(productoEditar.getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString());
            txtNombre.setText(productoEditar.getNombre().trim());
            // Position 0 is treated as unset and leaves the field empty, so saving unchanged
            // stores "".
            if (productoEditar.getPosicion() != 0) {
                txtPosicion.setText(productoEditar.getPosicion() + "");
            }



            // The loop does not break, so the last matching id wins; if no id matches, the spinner
            // keeps its default first item.
            for (int i = 0; i < arrayAdapterCategorias.getCount(); i++) {
                if (arrayAdapterCategorias.getItem(i).id == productoEditar.getIdCategoria()) {
                    spinnerCat.setSelection(i);
                }

            }

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is accepted; any other context throws during attachment.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        } else {

            throw new RuntimeException(context.toString()
                    + " implementer onDatosEnvioFragmenteInteractionListener 123");
        }
    }

}
