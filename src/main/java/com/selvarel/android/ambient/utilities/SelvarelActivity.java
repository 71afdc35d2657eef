package com.selvarel.android.ambient.utilities;

import android.app.Activity;

/**
 * Base of every screen of the app. It sets {@link MyApplication#wasInBackground} when the app's
 * last visible screen stops, and clears it once a screen has resumed. Moving from one screen to
 * another never sets it, because the next screen starts before the previous one stops.
 */
public class SelvarelActivity extends Activity {

    @Override
    protected void onStart() {
        super.onStart();
        ((MyApplication) getApplication()).visibleScreens++;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MyApplication) getApplication()).wasInBackground = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        MyApplication application = (MyApplication) getApplication();
        application.visibleScreens--;
        if (application.visibleScreens == 0) {
            application.wasInBackground = true;
        }
    }
}
