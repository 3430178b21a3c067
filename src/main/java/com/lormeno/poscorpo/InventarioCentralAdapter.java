/*
 * Shows product rows with code, name, category and a two-decimal price, and filters them by text.
 * It keeps two lists. listaProductos is the caller's own list and the one displayed, and
 * listaProductosFull is a copy taken at construction. Filtering always reads the copy and rewrites
 * the displayed list in place. Row clicks go to one external listener, and an optional listener is
 * told when filtering finishes.
 */
package com.lormeno.poscorpo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import entidades.Productos;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import utilidades.Categorias;

public class InventarioCentralAdapter  extends RecyclerView.Adapter<InventarioCentralAdapter.InventariosCentralHolder> implements View.OnClickListener, Filterable {

    /**
     * This is the same list object the caller passed in, so publishResults clears and refills the
     * caller's list too.
     */
    public List<Productos> listaProductos;
    /**
     * The copy is taken once, so items the caller adds to its list later are not seen by the
     * filter.
     */
    public List<Productos> listaProductosFull;

    private View.OnClickListener listener;

    private FilterCompleteListener filterCompleteListener;

    String[] categorias = {"Producto","Superior - Petroleo","Regular - Petroleo","Diesel - Petroleo","Hospedaje","Exento","Servicio"};

    public InventarioCentralAdapter(List<Productos> lista){
        this.listaProductos = lista;
        listaProductosFull = new ArrayList<>(lista);
    }

    @Override
    public InventariosCentralHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.productos_list,viewGroup,false);
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        // The adapter itself handles every row click and passes it on, so setOnClickListener can
        // be called after rows exist.
        view.setOnClickListener(this);
        return new InventariosCentralHolder(view);
    }

    @Override
    public void onBindViewHolder(InventariosCentralHolder inventariosHolder, int position) {


        inventariosHolder.txtCodigo.setText("Codigo - "+listaProductos.get(position).getCodigo().trim());
        inventariosHolder.txtNombre.setText(listaProductos.get(position).getNombre().trim());
        // The category label comes from a Categorias lookup by the product's category id.
        inventariosHolder.txtCategoria.setText(Categorias.getItem(listaProductos.get(position).getIdCategoria()).categoria);
        // HALF_EVEN rounds a tie to the even digit: 12.345 shows as "Q. 12.34" and 12.355 as "Q.
        // 12.36".
        inventariosHolder.txtPrecio.setText("Q. "+ listaProductos.get(position).getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString().trim());


    }

    @Override
    public int getItemCount() {
        return listaProductos.size();
    }

    public void setOnClickListener(View.OnClickListener onClickListener){
        this.listener = onClickListener;
    }

    @Override
    public void onClick(View view) {

        // With no listener set, clicks are ignored.
        if (listener != null){
            listener.onClick(view);
        }

    }

    @Override
    public Filter getFilter() {
        return  filtroEjemplo;
    }


    public void setFilterCompleteListener(FilterCompleteListener listener) {
        this.filterCompleteListener = listener;
    }

    private Filter filtroEjemplo = new Filter() {


        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            List<Productos> listaFiltrada = new ArrayList<>();
            // A null, empty or all-space query restores every item from the copy.
            if (charSequence == null || charSequence.toString().trim().length() == 0){

                 listaFiltrada.addAll(listaProductosFull);

            }else {

                // The match is a case-insensitive substring over code and name joined with no gap.
                // A code "A1" with the name "Agua" gives "a1agua", so the query "1ag" matches
                // across the join.
                String filtroPatron = charSequence.toString().toLowerCase().trim();
                for (Productos prod : listaProductosFull){
                    if ((prod.getCodigo() + prod.getNombre()).toLowerCase().contains(filtroPatron)){
                        listaFiltrada.add(prod);
                    }
                }
            }


            FilterResults results = new FilterResults();

            // Runs inside performFiltering, which Filter runs on a worker thread before
            // publishResults. The listener is therefore called off the UI thread, before the shown
            // list changes.
            if (filterCompleteListener != null) {
                filterCompleteListener.onFilterComplete();
            }
            results.values = listaFiltrada;

            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // Runs on the UI thread. The displayed list is emptied and refilled from the filtered
            // result, then every row is redrawn.
            listaProductos.clear();
            listaProductos.addAll((List)filterResults.values);
            notifyDataSetChanged();
        }
    };



    //metodo ViewHolder en clase aparte

    public class InventariosCentralHolder extends RecyclerView.ViewHolder{

        TextView txtCodigo, txtNombre,txtCategoria,txtCantidad,txtPrecio;

        public InventariosCentralHolder(View itemView) {
            super(itemView);
            txtCodigo = itemView.findViewById(R.id.txtCodigo);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtCategoria = itemView.findViewById(R.id.txtCategoria);
            txtPrecio = itemView.findViewById(R.id.txtPrecio);

        }

    }
    /**
     * Implemented by the owner to learn when a filter pass has finished computing its matches.
     */
    public interface FilterCompleteListener {
        void onFilterComplete();
    }

}
