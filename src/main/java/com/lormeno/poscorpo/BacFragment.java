package com.lormeno.poscorpo;

/**
 * Card charge screen of BAC; the same screen as VisaNet's under BAC's name.
 */
public class BacFragment extends VisaFragment {

    public static BacFragment newInstance(String param1, String param2) {
        return new BacFragment();
    }

    @Override
    String procesador() {
        return "BAC";
    }
}
