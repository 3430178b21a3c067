/*
 * Binds the lines of a sale to rows showing name, code, category, quantity, price and subtotal,
 * each with a delete button. calcularTotal sums the rounded subtotals of the lines currently
 * shown. A delete removes the line from both lists, has the owning FacturaFragment recompute its
 * total and publishes the shown list as Carrito.productos. filter rebuilds the shown list from the
 * snapshot by a case-insensitive name match.
 */
package com.lormeno.poscorpo;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import entidades.Carrito;
import entidades.Productos;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import utilidades.Categorias;

/**
 * Sale-line adapter. It filters the caller's list in place and keeps its own snapshot of the
 * starting items, less the lines deleted since.
 */
public class RecyclerAdapterVenta extends RecyclerView.Adapter<RecyclerAdapterVenta.RecyclerHolder> {
    private List<Productos> items;
    private List<Productos> originalItems;
    /**
     * Holds the result of the last calcularTotal call.
     */
    BigDecimal total = BigDecimal.ZERO;
    MathContext mathContext = MathContext.DECIMAL128;
    FacturaFragment frag;
    private RecyclerItemClick itemClick;
    /**
     * items is kept by reference, so filtering and deleting change the caller's list; the snapshot
     * is copied once, here.
     */
    public RecyclerAdapterVenta(List<Productos> items, RecyclerItemClick itemClick, FacturaFragment frag){
        this.items = items;
        this.itemClick = itemClick;
        this.originalItems = new ArrayList<>();
        this.originalItems.addAll(items);
        this.frag = frag;
    }
    @NonNull
    @Override
    public RecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.productos_list_venta, parent, false);
        return new RecyclerHolder(vista);
    }
    /**
     * Each subtotal is rounded to 2 places with HALF_EVEN before it is added, e.g. 1.005 becomes
     * 1.00 and 2.335 becomes 2.34 for a total of 3.34; only shown, possibly filtered, lines count,
     * and an empty list gives zero.
     */
    public BigDecimal calcularTotal() {
        total = BigDecimal.ZERO;
        for(int i = 0;i<items.size();i++){
            BigDecimal subtotal = items.get(i).getSubtotal().setScale(2, RoundingMode.HALF_EVEN);

            Log.d("TARGET", subtotal+" --sub en Recycler class");

            total = total.add(subtotal);

        }
     return total;
    }

    @SuppressLint("SetTextI18n")
    @RequiresApi(api = Build.VERSION_CODES.N)
    @Override
    public void onBindViewHolder(@NonNull RecyclerHolder holder, int position) {
        Productos prod = items.get(position);
        holder.titulo.setText(prod.getNombre());
        String _subtotal = "";

        holder.lblCodigo.setText("Codigo:" + prod.getCodigo());
        holder.lblCategoria.setText("Categoria:" + Categorias.getItem(prod.getIdCategoria()));

        // Categories 2 to 4 and 8 to 13 use the fuel layout: the stored subtotal, the price under
        // the quantity label renamed "Precio", and the sold amount at 3 decimals under the price
        // label renamed "Galones".
        if((prod.getIdCategoria() >= 2 && prod.getIdCategoria() <= 4) ||(prod.getIdCategoria() >= 8 && prod.getIdCategoria() <= 13)){ //se muestra galones y precio
            _subtotal = prod.getSubtotal().setScale(2, RoundingMode.HALF_EVEN).toString();
            holder.lblSubtotal.setText("Subtotal");
            holder.txtSubtotal.setText(_subtotal);

            holder.position = position;
            String _precio = prod.getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString();

            holder.lblCantidad.setText("Precio");
            holder.txtCantidad.setText(_precio);

            BigDecimal cantidad = prod.getCantVenta();
            holder.lblPrecio.setText("Galones");
            _precio = cantidad.setScale(3, RoundingMode.HALF_EVEN).toString();
            holder.txtPrecio.setText(_precio);
        }
        else{
            // Other categories show quantity times price, e.g. 3 × 1.25 gives 3.75.
            String _subt = prod.getCantVenta().multiply(prod.getPrecio1()).setScale(2, RoundingMode.HALF_EVEN).toString();



            holder.lblCantidad.setText("Cantidad");
            holder.lblPrecio.setText("Precio");
            holder.txtSubtotal.setText(_subt);

            holder.position = position;
            // Quantity is shown with BigDecimal's own scale, unrounded.
            String _cantidad= "" + prod.getCantVenta();
            holder.txtCantidad.setText(_cantidad);

            String _precio = prod.getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString().trim();
            holder.txtPrecio.setText(_precio);
        }

        // The delete listener is attached again on every bind; the empty row listener makes
        // whole-row taps do nothing.
        holder.setOnClickListener();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Empty text restores the snapshot; otherwise only snapshot lines whose lowercased name
     * contains the lowercased text are kept, e.g. "AGU" keeps "Agua mineral"; the text is not
     * trimmed.
     */
    public void filter(String text) {
        if (text.length() == 0)
            {
                items.clear();
                items.addAll(originalItems);
            }
        else {
            items.clear();

            List<Productos> plist;

            plist = originalItems.stream().filter( i -> i.getNombre().toLowerCase().contains(text.toLowerCase())).collect(Collectors.toList());

        items.addAll(plist);

    }
        notifyDataSetChanged();
    }

    public class RecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private TextView titulo,imgItem,descripcion, txtCantidad,lblCantidad, txtPrecio, lblPrecio, txtSubtotal,lblSubtotal, lblCodigo, lblCategoria;
        private ImageView btnBorrar;
        private int position;
        Context context;

        public RecyclerHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            titulo = itemView.findViewById(R.id.txtNombre);
            btnBorrar = itemView.findViewById(R.id.btnBorrar);
            txtCantidad = itemView.findViewById(R.id.txtCantidad);
            txtPrecio = itemView.findViewById(R.id.txtPrecio);
            txtSubtotal = itemView.findViewById(R.id.txtSubtotal);
            lblCantidad = itemView.findViewById(R.id.lblCantidad);
            lblPrecio = itemView.findViewById(R.id.lblPrecio);
            lblSubtotal = itemView.findViewById(R.id.lblSubtotal);
            lblCodigo = itemView.findViewById(R.id.lblCodigo);
            lblCategoria = itemView.findViewById(R.id.lblCategoria);

        }
        public void setOnClickListener() {
            btnBorrar.setOnClickListener(this);

        }

        @SuppressLint("NotifyDataSetChanged")
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.btnBorrar) {
                // The current adapter position is read at click time because earlier deletions
                // shift rows; NO_POSITION means the row is no longer bound, so nothing is removed.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) return;
                // The removed product is also dropped from the snapshot so a later filter cannot
                // bring it back.
                originalItems.remove(items.remove(position));

                notifyItemRemoved(position);
                frag.calcularTotal();
                // The cast holds only when the list given to the constructor is an ArrayList; any
                // other list type throws ClassCastException here.
                Carrito.productos = (ArrayList<Productos>) items;
            }
        }

    }

    public interface RecyclerItemClick{
        void itemClick(Productos p);
    }
}
