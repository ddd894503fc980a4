package com.lanvalio.bic.panelist;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.lanvalio.appkit.core.Log;
import com.lanvalio.bic.panelist.databinding.ActivityMainBinding;

/**
 * The app's only activity. It hosts UIMain, the navigation host of every screen, and the
 * activity-scoped models that the screens share.
 */
public class MainActivity extends AppCompatActivity {

    private static final String DTAG = "MainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(DTAG, "onCreate()");

        setContentView(ActivityMainBinding.inflate(getLayoutInflater()).getRoot());
    }
}
