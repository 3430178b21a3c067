/*
 * Adapts a product list to a searchable RecyclerView: each row shows name, category and a price
 * with the "Q. " prefix. The adapter keeps the displayed list plus a snapshot of the full list
 * taken at construction. Filtering builds a new match list from the snapshot and publishResults
 * refills the displayed list in place. Clicks on any row go to one outside listener through the
 * adapter.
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

public class ProductosBuscarAdapter extends RecyclerView.Adapter<ProductosBuscarAdapter.InventariosCentralHolder> implements View.OnClickListener, Filterable {
    public List<Productos> listaProductos;
    /**
     * The snapshot is copied once, so later changes to the caller's list are not searchable.
     * listaProductos is the caller's own list and is cleared and refilled by every filter pass.
     */
    public List<Productos> listaProductosFull;
    private View.OnClickListener listener;

    public ProductosBuscarAdapter(List<Productos> listaProductos) {
        this.listaProductos = listaProductos;
        listaProductosFull = new ArrayList<>(listaProductos);
    }

    @Override
    public InventariosCentralHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.productos_list_buscar, parent, false);

        view.setLayoutParams(new RecyclerView.LayoutParams(
                RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));

        // The adapter is the click listener of every row and forwards to the single listener set
        // by setOnClickListener.
        view.setOnClickListener(this);


        return new InventariosCentralHolder(view);

    }

    @Override
    public void onBindViewHolder(InventariosCentralHolder holder, int position) {
        holder.txtNombre.setText(listaProductos.get(position).getNombre().trim());
        // The category name is looked up by the product's category id.
        holder.txtCategoria.setText(Categorias.getItem((listaProductos.get(position)).getIdCategoria()).categoria);
        // Two decimals, HALF_EVEN: a price of 12.5 shows as "Q. 12.50".
        holder.txtPrecio.setText("Q. " + (listaProductos.get(position)).getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString().trim());

    }

    @Override
    public int getItemCount() {
        return listaProductos.size();

    }

    /**
     * Only one listener is held; a new call replaces it, and null stops forwarding.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public class InventariosCentralHolder extends RecyclerView.ViewHolder {
        TextView txtNombre, txtCategoria, txtPrecio;

        public InventariosCentralHolder(View itemView) {
            super(itemView);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtCategoria = itemView.findViewById(R.id.txtCategoria);
            txtPrecio = itemView.findViewById(R.id.txtPrecio);

        }


    }

    @Override
    public Filter getFilter() {
        return filtroEjemplo;
    }

    private Filter filtroEjemplo = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequenceFilter) {
            List<Productos> listaFiltrada = new ArrayList<>();
            System.out.println("contains == '" + charSequenceFilter + "'");

            if (charSequenceFilter == null || charSequenceFilter.toString().trim().length() == 0) {
                //En caso de que el campo de texto está vacío
                //se añade todo el contenido a la lista filtrada
                listaFiltrada.addAll(listaProductosFull);
            } else {
                // Code and name are joined before matching, so code "A12" with name "Cafe" gives
                // "a12cafe", and the filter "2caf" matches across the boundary.
                String filtro = charSequenceFilter.toString().toLowerCase().trim();
                for (Productos producto : listaProductosFull) {
                    //Comparamos código y nombre con el filtro
                    if ((producto.getCodigo() + producto.getNombre()).toLowerCase().contains(filtro)) {
                        //Si contienen el contenido del filtro
                        //entonces añadimos el objeto a la listaFiltrada
                        listaFiltrada.add(producto);
                    }
                }
            }
            FilterResults resultados = new FilterResults();
            resultados.values = listaFiltrada;
            return resultados;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            // The same list object the caller passed in is emptied and refilled, not replaced, so
            // notifyDataSetChanged redraws from it.
            listaProductos.clear();
            listaProductos.addAll((List) filterResults.values);
            notifyDataSetChanged();
        }
    };


}
