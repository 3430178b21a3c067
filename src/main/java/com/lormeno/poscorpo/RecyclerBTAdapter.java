/*
 * Lists device names as text rows and passes each row click to a single listener set by the
 * caller. The adapter itself is the click listener of every row it inflates and relays the click
 * only when a listener is set. The caller receives just the row view.
 */
package com.lormeno.poscorpo;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class RecyclerBTAdapter extends RecyclerView.Adapter<RecyclerBTAdapter.recyclerBTHolder> implements View.OnClickListener {

    ArrayList<String> listaBT;
    private View.OnClickListener listener;

    public RecyclerBTAdapter(ArrayList<String> listaBT) {
        this.listaBT = listaBT;

    }

    @NonNull
    @Override
    public recyclerBTHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.bluetooth_list, parent, false);
        // Forces each row to full width and content height whatever the inflated layout declares.
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        vista.setLayoutParams(layoutParams);
        vista.setOnClickListener(this);

        return new recyclerBTHolder(vista);
    }

    @Override
    public void onBindViewHolder(@NonNull recyclerBTHolder holder, int position) {
        // Names are trimmed before display; the list is held by reference, so the caller must
        // notify the adapter after changing it.
        holder.txtNombreImpresora.setText(listaBT.get(position).trim());

    }

    @Override
    public int getItemCount() {
        return listaBT.size();
    }

    /**
     * Because rows delegate through the adapter, a new listener also applies to rows already
     * created.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {
        // With no listener set, row clicks are ignored.
        if (listener != null) {
            listener.onClick(view);
        }
    }

    public class recyclerBTHolder extends RecyclerView.ViewHolder {
        TextView txtNombreImpresora;

        public recyclerBTHolder(@NonNull View itemView) {
            super(itemView);

            this.txtNombreImpresora = itemView.findViewById(R.id.txtDispositivo);

        }

    }
}
