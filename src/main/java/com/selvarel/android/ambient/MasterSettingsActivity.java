/*
 * Shows the list of known ambient devices with buttons to delete or reorder them, followed by a
 * how-to-start link and a version row. The adapter keeps no copy of the devices: each row's type,
 * enabled state and contents are read from AmbientDeviceManager whenever the list asks. The click
 * listeners change the manager and then call notifyDataSetChanged so the rows are rebuilt from it.
 * Listeners find the clicked row's position at click time through the button's parent view and the
 * ListView. onResume sends the user back to DeviceListActivity when the application reports it was
 * in the background.
 */
package com.selvarel.android.ambient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.ambient.ambientDevice.AmbientDevice;
import com.selvarel.android.ambient.ambientDevice.AmbientDeviceManager;
import com.selvarel.android.ambient.utilities.SelvarelActivity;
import com.selvarel.android.ambient.utilities.MyApplication;

import java.util.ArrayList;

public class MasterSettingsActivity extends SelvarelActivity {
    private static final String TAG = MasterSettingsActivity.class.getSimpleName();
    private ListView listView;
    private MasterAlarmBoxAdapter mAdapter;
    /**
     * List position captured when a delete button is tapped and read later by the confirmation
     * dialog; -1 means no delete is pending, and cancelling the dialog resets it to -1.
     */
    private int deviceToDelete = -1;
    /**
     * Text shown in the right column of the version row.
     */
    private String version = "1.1.2";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_master_settings);

        // The up arrow enabled here arrives in onMenuItemSelected as android.R.id.home.
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setTitle(R.string.known_devices);
        getActionBar().setDisplayShowTitleEnabled(true);

        listView = findViewById(R.id.activity_master_settings_listView);

        // Because the adapter reads the manager on every call, notifyDataSetChanged alone is
        // enough after the device list changes.
        mAdapter = new MasterAlarmBoxAdapter();
        listView.setAdapter(mAdapter);
    }

    @Override
    protected void onResume() {
        // When the application flag is set, DeviceListActivity is started. FLAG_ACTIVITY_CLEAR_TOP
        // clears activities above it if it is already in the task. super.onResume still runs
        // afterwards in both cases.
        if (((MyApplication) getApplication()).wasInBackground ){
            Log.d(TAG, "launching from BACKGROUND");

            Intent intent = new Intent(this, DeviceListActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        super.onResume();
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Home returns RESULT_OK with an empty intent and finishes. Every item, home included, is
        // still passed on to super.
        switch (item.getItemId()) {
            case android.R.id.home:
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                this.finish();
                break;
        }
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Row order for N devices: rows 0 to N-1 are devices, N a header, N+1 how to start, N+2 a
     * header, N+3 the version. With no devices, one placeholder row takes index 0. The
     * how-to-start row is drawn with the version layout.
     */
    public class MasterAlarmBoxAdapter extends BaseAdapter {
        public static final int TYPE_SECTION_HEADER = 0;
        public static final int TYPE_AMBIENT_DEVICE = 1;
        public static final int TYPE_VERSION = 2;

        @Override
        public int getCount() {
            // An empty device list still counts one placeholder row. Example: 0 devices gives 1+4
            // = 5 rows; 3 devices give 3+4 = 7 rows.
            int i=0;
            if (AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() == 0) {
                i=i+1;
            } else {
                i = AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size();
            }
            return i+4; //four more: two headers, how to start and version
        }

        @Override
        public int getViewTypeCount() {
            // Three types give the ListView separate recycling pools, so a recycled view always
            // matches its row type, and the tag casts in getView depend on that.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            int type = TYPE_AMBIENT_DEVICE;
            // With no devices, row 0 keeps TYPE_AMBIENT_DEVICE so the placeholder can reuse the
            // device row layout.
            if (AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() == 0) {
                // Empty list: 1 is a header, 2 how to start, 3 a header, and 4 the version.
                if (position != 0){
                    if (position == 1) {
                        type = TYPE_SECTION_HEADER;
                    } else if (position == 2) {
                        type = TYPE_VERSION;
                    } else if (position == 3) {
                        type = TYPE_SECTION_HEADER;
                    } else {
                        type = TYPE_VERSION;
                    }
                }
            } else if (position >= AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {
                // Example with 3 devices: row 3 is a header, 4 how to start, 5 a header, 6 the
                // version.
                if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {
                    type = TYPE_SECTION_HEADER;
                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 1) {
                    type = TYPE_VERSION;
                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 2) {
                    type = TYPE_SECTION_HEADER;
                } else {
                    type = TYPE_VERSION;
                }
            }

            return type;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the how-to-start row is enabled: position 2 when empty, otherwise N+1. Headers,
            // the placeholder, device rows and the version row do not take row clicks; the buttons
            // on device rows have their own listeners.
            boolean isEnabled = false;

            if (AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() == 0) {
                if (position == 2) {
                    isEnabled = true;
                }
            } else if (position >= AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {
                if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {

                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 1) {
                    isEnabled = true;
                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 2) {

                } else {
                }
            }

            return isEnabled;
        }

        @Override
        public Object getItem(int position) {
            // Items and ids are not used; getView reads the manager directly by position.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);
            // Fresh holders are only filled when a view is inflated; for a recycled view they are
            // replaced by the holder stored in its tag.
            ViewHolder holder = new ViewHolder();
            ViewHolderVersion holderVersion = new ViewHolderVersion();

            if (convertView == null) {
                // Headers are given empty text and no tag, so the recycled path below does nothing
                // for them.
                if (type == TYPE_SECTION_HEADER) {
                    convertView = getLayoutInflater().inflate(R.layout.list_header, parent, false);
                    TextView textView = convertView.findViewById(R.id.list_header_textView);

                    textView.setText("");
                } else if (type == TYPE_AMBIENT_DEVICE) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_ambientdevice_master, parent, false);

                    holder.name = convertView.findViewById(R.id.list_item_alarmbox_master_deviceName);
                    holder.address = convertView.findViewById(R.id.list_item_alarmbox_master_address);
                    holder.deleteButton = convertView.findViewById(R.id.list_item_alarmbox_master_deleteButton);
                    holder.upButton = convertView.findViewById(R.id.list_item_alarmbox_master_upButton);
                    holder.downButton = convertView.findViewById(R.id.list_item_alarmbox_master_downButton);
                    convertView.setTag(holder);
                } else if (type == TYPE_VERSION) {
                    convertView = getLayoutInflater().inflate(R.layout.list_item_master_settings_version, parent, false);

                    holderVersion.titleLeft = convertView.findViewById(R.id.list_item_master_settings_versionNameTextView);
                    holderVersion.titleRight = convertView.findViewById(R.id.list_item_master_settings_versionNumTextView);
                    convertView.setTag(holderVersion);
                }
            } else {
                if (type == TYPE_AMBIENT_DEVICE) {
                    holder = (ViewHolder) convertView.getTag();
                } else if (type == TYPE_VERSION) {
                    holderVersion = (ViewHolderVersion) convertView.getTag();
                }
            }

            // Placeholder row 0 reuses the device layout with its delete button gone and both
            // arrows hidden but still taking space.
            if (AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() == 0) {
                if (position == 0) {
                    holder.name.setText(R.string.no_paired_devices);
                    holder.address.setText("");
                    holder.deleteButton.setVisibility(View.GONE);
                    holder.upButton.setVisibility(View.INVISIBLE);
                    holder.downButton.setVisibility(View.INVISIBLE);
                } else if (position == 1) {
                } else if (position == 2) {
                    holderVersion.titleLeft.setText(R.string.how_to_start);
                    holderVersion.titleRight.setText(null);
                    convertView.setOnClickListener(mHowToStartListener);
                } else if (position == 3) {
                } else {
                    // The right column shows the version field; a NameNotFoundException from the
                    // package lookup is ignored.
                    holderVersion.titleLeft.setText(R.string.version);
                    String currentVersion = null;
                    int versionNum = 0;
                    try {
                        PackageInfo pInfo = MasterSettingsActivity.this.getPackageManager().getPackageInfo(getPackageName(), 0);
                        currentVersion = pInfo.versionName;
                        versionNum = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                    }
                    holderVersion.titleRight.setText(version);
                    // Recycled TYPE_VERSION views may still carry the how-to-start listener, so it
                    // is cleared here.
                    convertView.setOnClickListener(null);
                }
            } else if (position >= AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {
                if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size()) {

                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 1) {
                    holderVersion.titleLeft.setText(R.string.how_to_start);
                    holderVersion.titleRight.setText(null);
                    // Any position past N+2 falls to the version row below.
                    convertView.setOnClickListener(mHowToStartListener);
                } else if (position == AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDevices().size() + 2) {

                } else {
                    holderVersion.titleLeft.setText(R.string.version);
                    holderVersion.titleRight.setText(version);
                    convertView.setOnClickListener(null);
                }
            } else {

                // Here position is below N, so it is also the device's index in the manager.
                int deviceCount = AmbientDeviceManager.get(MasterSettingsActivity.this).getAmbientDeviceCount();

                // fill the row for the device at this position
                AmbientDeviceManager deviceManager = AmbientDeviceManager.get(MasterSettingsActivity.this);
                AmbientDevice device = deviceManager.getAmbientDevice(position);
                holder.name.setText(device.getName());
                holder.address.setText(device.getAddress());
                // The address is filled in but not displayed.
                holder.address.setVisibility(View.GONE);

                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(mDeleteButtonListener);
                    // set the visibility of the up and down buttons
                if (deviceCount == 1) {
                    holder.upButton.setVisibility(View.INVISIBLE);
                    holder.downButton.setVisibility(View.INVISIBLE);
                } else if (position == 0) {
                    holder.upButton.setVisibility(View.INVISIBLE);
                    holder.downButton.setVisibility(View.VISIBLE);
                } else if (position == deviceCount - 1) {
                    holder.upButton.setVisibility(View.VISIBLE);
                    holder.downButton.setVisibility(View.INVISIBLE);
                } else {
                    holder.upButton.setVisibility(View.VISIBLE);
                    holder.downButton.setVisibility(View.VISIBLE);
                }
                // The listeners are shared by all rows and work out the position at click time, so
                // recycled rows need no per-row state.
                holder.upButton.setOnClickListener(mUpButtonListener);
                holder.downButton.setOnClickListener(mDownButtonListener);

            }

            return convertView;
        }
        /**
         * Subviews of a device row, stored as the row view's tag so a recycled row skips
         * findViewById.
         */
        private class ViewHolder {
            TextView name;
            int row;
            TextView address;
            ImageButton deleteButton;
            ImageButton upButton;
            ImageButton downButton;
        }

        /**
         * Subviews of the how-to-start and version rows, stored as the tag in the same way.
         */
        private class ViewHolderVersion {
            TextView titleLeft;
            TextView titleRight;
            int row;
        }
    }
    private View.OnClickListener mDeleteButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The button's parent is taken to be the row view and the row's parent the ListView;
            // getPositionForView then gives the adapter position, which for device rows is the
            // manager index.
            View row = (View) v.getParent();
            ListView lv = (ListView) row.getParent();

            deviceToDelete = lv.getPositionForView(row);

            // The position is kept in deviceToDelete because the dialog answer arrives later, in a
            // separate callback.
            new AlertDialog.Builder(MasterSettingsActivity.this)
                .setTitle(R.string.delete_sensor)
                .setMessage(R.string.delete_confirmation)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // continue with delete
                        AmbientDeviceManager deviceManager = AmbientDeviceManager.get(MasterSettingsActivity.this);
                        ArrayList<AmbientDevice> devices = deviceManager.getAmbientDevices();

                        // The device is looked up by the stored position in the manager's list at
                        // the moment the user confirms.
                        deviceManager.deleteAmbientDevice(devices.get(deviceToDelete));

                        // Refreshes the row count and the arrows; removing the last device brings
                        // back the placeholder row.
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deviceToDelete = -1;
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
        }
    };

    private View.OnClickListener mUpButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View row = (View) v.getParent();
            ListView lv = (ListView) row.getParent();
            // Position of the tapped device row, which is also its index in the manager.
            final int position = lv.getPositionForView(row);
            // The up arrow is hidden on row 0, so position-1 is never negative here.
            AmbientDeviceManager.get(MasterSettingsActivity.this).swapAmbientDeviceIndexForIndex(position, position-1);

            // Rebuilding the rows moves the names and updates which arrows are visible at the new
            // first and last positions.
            mAdapter.notifyDataSetChanged();
        }
    };

    private View.OnClickListener mDownButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            View row = (View) v.getParent();
            ListView lv = (ListView) row.getParent();
            final int position = lv.getPositionForView(row);
            // The down arrow is hidden on the last device row, so position+1 stays below the
            // device count.
            AmbientDeviceManager.get(MasterSettingsActivity.this).swapAmbientDeviceIndexForIndex(position, position+1);

            // Same refresh as the up button, after the device has moved one place down.
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Set only on the how-to-start row; opens HowToStartActivity on top of this screen.
     */
    private View.OnClickListener mHowToStartListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intentTransition = new Intent(MasterSettingsActivity.this,
                HowToStartActivity.class);
            startActivity(intentTransition);
        }
    };
}
