package com.selvarel.android.ambient;

import android.app.Activity;

import com.selvarel.android.ambient.ambientDevice.AmbientDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The app's start under Robolectric, its host here: copies the devices file named by -Ddevices
 * into the app, starts the launcher activity and opens the Known devices screen from it, printing
 * what each screen shows. Run with {@code mvn -B test -Dtest=StartApp -Ddevices=FILE}.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ActivityController<DeviceListActivity> launcher =
                Robolectric.buildActivity(DeviceListActivity.class);
        String devices = System.getProperty("devices");
        if (devices != null) {
            Files.copy(Paths.get(devices), new File(launcher.get().getFilesDir(),
                    AmbientDeviceManager.FILE_NAME).toPath());
        }
        launcher.setup();
        show(launcher.get(), R.id.activity_device_list_listView);
        show(ScreensTest.openSettings(launcher).get(), R.id.activity_master_settings_listView);
    }

    private static void show(Activity activity, int listViewId) {
        System.out.println("== " + activity.getClass().getSimpleName() + ": "
                + activity.getActionBar().getTitle());
        for (String row : ScreensTest.rows(activity.findViewById(listViewId))) {
            System.out.println("   | " + row);
        }
    }
}
