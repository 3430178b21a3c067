/*
 * Feeds a RecyclerView with the list of issued documents, one emitidos_list row each showing
 * buyer, authorization UUID, date and amount. The adapter keeps the list reference it is given and
 * reads from it on every bind. Tapping a row's card sends that row's shown UUID to
 * DoctosEmitidosFragment.consultarDocumentoCompleto.
 */
package com.lormeno.poscorpo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import entidades.DoctosEmitidos;

import java.util.List;

public class DoctosEmitidosAdapter extends RecyclerView.Adapter<DoctosEmitidosAdapter.DoctosEmitidosAdapterHolder>
    implements Filterable {

    List<DoctosEmitidos> listaDoctosE;
    private View.OnClickListener listener;
    DoctosEmitidosFragment doctosEmitidosFragment;

    public DoctosEmitidosAdapter(List<DoctosEmitidos>listaDoctosE,DoctosEmitidosFragment doctosEmitidosFragment){
        this.listaDoctosE=listaDoctosE;
        this.doctosEmitidosFragment=doctosEmitidosFragment;
    }

    @NonNull
    @Override
    public DoctosEmitidosAdapterHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.emitidos_list,parent,false);
        // Setting the layout params explicitly makes each row span the full width and fit its
        // content, whatever the inflated root declares.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return new DoctosEmitidosAdapterHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DoctosEmitidosAdapterHolder holder, int position) {

        // Name, UUID and amount are trimmed before display; a null in any of them would throw
        // here.
        holder.txtCliente.setText(listaDoctosE.get(position).getNombre_comprador().trim());
        holder.txtAutorizacion.setText(listaDoctosE.get(position).getUuid_documento().trim());
        holder.txtFecha.setText(listaDoctosE.get(position).getFecha_documento());
        // The amount is shown as stored, only prefixed with "Q. ".
        holder.txtMonto.setText("Q. "+listaDoctosE.get(position).getMonto().trim());
    }

    @Override
    public int getItemCount() {
        return listaDoctosE.size();
    }


    public void setOnClickListener(View.OnClickListener listener){
        this.listener = listener;

    }

    @Override
    public Filter getFilter() {
        return null;
    }

    public class DoctosEmitidosAdapterHolder extends RecyclerView.ViewHolder {
        TextView txtCliente,txtAutorizacion,txtFecha,txtMonto;
        LinearLayout cardFactura;
        public DoctosEmitidosAdapterHolder(@NonNull View itemView) {
            super(itemView);
            txtCliente = itemView.findViewById(R.id.txtCliente);
            txtAutorizacion = itemView.findViewById(R.id.txtAutorizacion);
            txtFecha = itemView.findViewById(R.id.txtFecha);
            txtMonto = itemView.findViewById(R.id.txtMonto);
            cardFactura = itemView.findViewById(R.id.cardFactura);
            cardFactura.setOnClickListener(v -> {
                // NO_POSITION means the row is being removed or is not laid out yet, and such taps
                // are ignored. The UUID is read from the row's TextView, so it matches what the
                // user sees.
                if (getAdapterPosition()!= RecyclerView.NO_POSITION){
                    doctosEmitidosFragment.consultarDocumentoCompleto(txtAutorizacion.getText().toString().trim());
                }
            });
        }
    }
}
