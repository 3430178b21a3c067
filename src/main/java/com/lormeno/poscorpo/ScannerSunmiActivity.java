/*
 * Sets its content view to the scanner layout on creation and adds no other behavior.
 */
package com.lormeno.poscorpo;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class ScannerSunmiActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanner_sunmi);
    }
}
