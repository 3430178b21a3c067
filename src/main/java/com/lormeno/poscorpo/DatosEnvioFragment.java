package com.lormeno.poscorpo;

import androidx.fragment.app.DialogFragment;

/**
 * The shipping-data dialog of an issued document. DoctosEmitidosFragment only declares a field of
 * this type.
 */
public class DatosEnvioFragment extends DialogFragment {
}
