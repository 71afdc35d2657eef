/*
 * Shows the names of the known devices in a list, read from the shared AmbientDeviceManager, and
 * opens MasterSettingsActivity for a result from the action bar's settings item. When that screen
 * comes back with RESULT_OK, the list is rebuilt from the manager, so deletions and new orders
 * made there show here. onCreate must find the list view before showDevices runs, because
 * showDevices sets the adapter on it.
 */
package com.selvarel.android.ambient;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.selvarel.android.ambient.ambientDevice.AmbientDevice;
import com.selvarel.android.ambient.ambientDevice.AmbientDeviceManager;
import com.selvarel.android.ambient.utilities.SelvarelActivity;

import java.util.ArrayList;

/**
 * The app's first screen: the names of the known devices, and an action-bar item that opens the
 * settings screen.
 */
public class DeviceListActivity extends SelvarelActivity {
    /**
     * Request code that onActivityResult checks, so only the settings screen's result rebuilds the
     * list.
     */
    private static final int REQUEST_SETTINGS = 1;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_device_list);

        listView = findViewById(R.id.activity_device_list_listView);
        showDevices();
    }

    /**
     * Each call makes a new adapter from the manager's current order and replaces the old one, so
     * calling it again refreshes every row; only names are shown, not addresses.
     */
    private void showDevices() {
        ArrayList<String> names = new ArrayList<String>();
        for (AmbientDevice device : AmbientDeviceManager.get(this).getAmbientDevices()) {
            names.add(device.getName());
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.device_list, menu);
        return true;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_settings:
                // Started for a result so that onActivityResult runs when the settings screen
                // finishes.
                startActivityForResult(new Intent(this, MasterSettingsActivity.class), REQUEST_SETTINGS);
                return true;
        }
        // Any other item goes to the base handler.
        return super.onMenuItemSelected(featureId, item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The settings screen may have deleted or reordered devices.
        if (requestCode == REQUEST_SETTINGS && resultCode == RESULT_OK) {
            showDevices();
        }
    }
}
