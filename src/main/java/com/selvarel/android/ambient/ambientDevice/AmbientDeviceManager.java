/*
 * Holds the known devices as one ordered in-memory list per application context, filled from the
 * JSON file when the manager is built and rewritten whole after each delete or swap. get hands out
 * the shared instance and builds a new one, with a fresh read of the file, only on first use or
 * when the application context differs. Screens read through the getters and change the list only
 * through deleteAmbientDevice and swapAmbientDeviceIndexForIndex, which is what keeps the file in
 * step with memory.
 */
package com.selvarel.android.ambient.ambientDevice;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Keeps the known devices, in order, in the app's file {@value #FILE_NAME}: a JSON array of
 * objects with "name" and "address". It is read when the manager is made and written after each
 * change.
 */
public class AmbientDeviceManager {
    private static final String TAG = AmbientDeviceManager.class.getSimpleName();
    /**
     * Public so other code can locate the same file under the app's files directory.
     */
    public static final String FILE_NAME = "devices.json";
    /**
     * Shared instance, created lazily by get.
     */
    private static AmbientDeviceManager sAmbientDeviceManager;
    private final Context mAppContext;
    /**
     * The order here is the order written to the file and the order the screens list.
     */
    private final ArrayList<AmbientDevice> mAmbientDevices = new ArrayList<AmbientDevice>();

    private AmbientDeviceManager(Context appContext) {
        mAppContext = appContext;
        load();
    }

    /**
     * The one manager of this app.
     */
    public static AmbientDeviceManager get(Context c) {
        // Keeping the application context means the shared manager refers to no single screen.
        Context appContext = c.getApplicationContext();
        // For example, under Robolectric each test has a new application, so the first get in a
        // test builds a manager that reads that test's file.
        if (sAmbientDeviceManager == null || sAmbientDeviceManager.mAppContext != appContext) {
            sAmbientDeviceManager = new AmbientDeviceManager(appContext);
        }
        return sAmbientDeviceManager;
    }

    /**
     * Returns the live list, not a copy; changes made through it are not saved.
     */
    public ArrayList<AmbientDevice> getAmbientDevices() {
        return mAmbientDevices;
    }

    public int getAmbientDeviceCount() {
        return mAmbientDevices.size();
    }

    public AmbientDevice getAmbientDevice(int index) {
        return mAmbientDevices.get(index);
    }

    /**
     * remove compares with equals, which AmbientDevice does not override, so only this very object
     * is removed; if it is absent the list stays the same but the file is still rewritten.
     */
    public void deleteAmbientDevice(AmbientDevice device) {
        mAmbientDevices.remove(device);
        save();
    }

    /**
     * An index out of range throws before save runs; for example [A, B, C] with 2 and 1 becomes
     * [A, C, B].
     */
    public void swapAmbientDeviceIndexForIndex(int index1, int index2) {
        Collections.swap(mAmbientDevices, index1, index2);
        save();
    }

    /**
     * AtomicFile keeps the previous content readable if a write does not finish.
     */
    private AtomicFile getFile() {
        return new AtomicFile(new File(mAppContext.getFilesDir(), FILE_NAME));
    }

    private void load() {
        AtomicFile file = getFile();
        // No file means no devices: the list stays empty.
        if (!file.getBaseFile().exists()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(file.readFully(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // getString throws on a missing key, so devices before a bad entry stay loaded and
                // the ones after it are dropped.
                mAmbientDevices.add(new AmbientDevice(object.getString("name"),
                        object.getString("address")));
            }
        } catch (IOException | JSONException e) {
            // Errors are logged, not thrown, so the manager is still made with whatever was read.
            Log.e(TAG, "could not read " + file.getBaseFile(), e);
        }
    }

    private void save() {
        AtomicFile file = getFile();
        FileOutputStream out = null;
        try {
            JSONArray array = new JSONArray();
            for (AmbientDevice device : mAmbientDevices) {
                array.put(new JSONObject().put("name", device.getName())
                        .put("address", device.getAddress()));
            }
            out = file.startWrite();
            // Indented by 2 only for readability; load does not depend on the layout.
            out.write(array.toString(2).getBytes(StandardCharsets.UTF_8));
            file.finishWrite(out);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "could not write " + file.getBaseFile(), e);
            // out stays null when startWrite itself failed, and then there is no write to abort.
            if (out != null) {
                file.failWrite(out);
            }
        }
    }
}
