package com.selvarel.android.ambient.utilities;

import android.app.Application;

/**
 * The app's Application. Its SelvarelActivity screens keep track of whether the app went to the
 * background.
 */
public class MyApplication extends Application {
    /**
     * True from the moment the app's last visible screen stops until a screen has resumed again.
     */
    public boolean wasInBackground = false;
    /**
     * Count of the app's screens between onStart and onStop.
     */
    int visibleScreens = 0;
}
