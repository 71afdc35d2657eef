package com.selvarel.android.ambient;

import android.os.Bundle;

import com.selvarel.android.ambient.utilities.SelvarelActivity;

/**
 * Shows a short text on how to start.
 */
public class HowToStartActivity extends SelvarelActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_how_to_start);
    }
}
