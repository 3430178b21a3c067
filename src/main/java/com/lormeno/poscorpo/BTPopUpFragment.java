/*
 * Dialog fragment that lists Bluetooth printer names, with a built-in Sunmi entry first, and hands
 * the tapped name to the parent fragment manager as a fragment result. onAttach keeps the host
 * Activity, and onCreateDialog then inflates the list layout and calls init. init configures the
 * RecyclerView and starts a background task that gathers device names. When that task finishes on
 * the main thread, it installs the adapter whose row click publishes the result and closes the
 * dialog. printerSelected stays null until a row is tapped.
 */
package com.lormeno.poscorpo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import utilidades.BluetoothPrint;

public class BTPopUpFragment extends DialogFragment {

    EditText txtBuscar;
    RecyclerBTAdapter recyclerBTAdapter;
    RecyclerView recyclerView;
    String printerSelected;
    Activity activity;

    public BTPopUpFragment() {
        // Required empty public constructor
    }

    /**
     * Both parameters are ignored, and the attached arguments bundle is empty.
     */
    public static BTPopUpFragment newInstance(String param1, String param2) {
        BTPopUpFragment fragment = new BTPopUpFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return crearDialogoBT();
    }


    /**
     * The dialog builds its own view from the layout, and recyclerView must be assigned from that
     * view before init runs.
     */
    private Dialog crearDialogoBT() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View v = inflater.inflate(R.layout.fragment_b_t_pop_up, null);
        recyclerView = v.findViewById(R.id.recyclerCentral);
        init();
        builder.setView(v);
        return builder.create();
    }


    /**
     * Relies on activity from onAttach for the layout manager. The list starts empty and is filled
     * only when the background task completes.
     */
    public void init()
    {
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        new SegundoPlanoListaBT().execute();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Any non-Activity host makes attachment fail with a RuntimeException, so the fragment can
        // only live inside an Activity.
        if( context instanceof Activity ){
            this.activity = (Activity) context;
        }else{
            throw new RuntimeException(context.toString() + " implementer onFragmenteInteractionListener 123" );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_b_t_pop_up, container, false);
    }

    private class SegundoPlanoListaBT extends AsyncTask<Void, Void, Void>
    {
        ArrayList<String> listaNombresBT;

        @Override
        protected Void doInBackground(Void... voids) {
            // Runs off the main thread and needs the fragment still attached, because
            // getActivity() and getResources() are called here.
            listaNombresBT = new BluetoothPrint(getActivity().getApplicationContext(), getResources(),"").FindBluetoothDevice();
            // Inserting at index 0 shifts every found device down one, so adapter position 0 is
            // the built-in printer and position n is device n-1.
            listaNombresBT.add(0, "Impresora Sunmi V2");

            for(int i =0 ;i<listaNombresBT.size(); i++){
                System.out.println("la lista de i = "+i+" nombre: "+listaNombresBT.get(i));
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            recyclerBTAdapter = new RecyclerBTAdapter(listaNombresBT);
            recyclerBTAdapter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked row's adapter position indexes listaNombresBT directly, which is
                    // valid because the adapter was built from this same list.
                    printerSelected = listaNombresBT.get(recyclerView.getChildAdapterPosition(view));
                    Bundle result = new Bundle();
                    result.putString("action", "myMethod");
                    result.putString("impresora", printerSelected);
                    // A listener registered on the parent manager under the key "result" receives
                    // action "myMethod" and the printer name under "impresora".
                    getParentFragmentManager().setFragmentResult("result", result);
                    dismiss();
                }
            });
            recyclerView.setAdapter(recyclerBTAdapter);
            recyclerBTAdapter.notifyDataSetChanged();
        }
    }

    public String impresoraSeleccionada(){
        return printerSelected;
    }

}
