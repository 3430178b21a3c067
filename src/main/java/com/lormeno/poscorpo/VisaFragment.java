package com.lormeno.poscorpo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import entidades.Carrito;

/**
 * Card charge screen of VisaNet: the processor's name and the amount of the current sale. The
 * card itself is read by the processor's terminal.
 */
public class VisaFragment extends Fragment {
    TextView txtProcesador, txtMontoCobro;

    public VisaFragment() {
        // Required empty public constructor
    }

    public static VisaFragment newInstance(String param1, String param2) {
        return new VisaFragment();
    }

    String procesador() {
        return "VisaNet";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_cobro_tarjeta, container, false);
        txtProcesador = view.findViewById(R.id.txtProcesador);
        txtMontoCobro = view.findViewById(R.id.txtMontoCobro);
        txtProcesador.setText(procesador());
        // The cart's total, summed line by line as the invoice screen sums it.
        txtMontoCobro.setText("Q. " + new RecyclerAdapterVenta(Carrito.productos, null, null).calcularTotal());
        return view;
    }
}
