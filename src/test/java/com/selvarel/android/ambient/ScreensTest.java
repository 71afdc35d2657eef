/*
 * Robolectric tests that drive the real screens. Each test writes the devices file, starts
 * DeviceListActivity so the manager loads it, and reaches the settings screen through the
 * launcher's menu item as the app does. Rows are checked by the visible texts and button
 * descriptions inside each list row, and saved state by reading the file back. openSettings and
 * rows are static and package-visible, so StartApp reuses them.
 */
package com.selvarel.android.ambient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.selvarel.android.ambient.ambientDevice.AmbientDeviceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's screens, started from the launcher as the app joins them, on a devices file written
 * here.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Kept so the launcher stays alive under the settings screen; set by openSettings() and by the
     * first test.
     */
    private ActivityController<DeviceListActivity> launcher;

    /**
     * The same path the manager reads and writes.
     */
    private static File devicesFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(),
                AmbientDeviceManager.FILE_NAME);
    }

    /**
     * Must run before any activity is built, because the manager reads the file only when it is
     * created and each test starts with a fresh application; "Kitchen" gets address
     * "addr-Kitchen".
     */
    private static void writeDevices(String... names) throws Exception {
        JSONArray array = new JSONArray();
        for (String name : names) {
            array.put(new JSONObject().put("name", name).put("address", "addr-" + name));
        }
        Files.write(devicesFile().toPath(), array.toString().getBytes("UTF-8"));
    }

    /**
     * Reads the file itself, so assertions check what was saved rather than what is shown.
     */
    private static List<String> storedNames() throws Exception {
        JSONArray array = new JSONArray(new String(Files.readAllBytes(devicesFile().toPath()), "UTF-8"));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            names.add(array.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Runs the tasks waiting on the main looper so that posted work has finished before the next
     * step.
     */
    private static void settle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the app from its launcher and opens the settings screen from its action-bar item. */
    private ActivityController<MasterSettingsActivity> openSettings() {
        launcher = Robolectric.buildActivity(DeviceListActivity.class).setup();
        return openSettings(launcher);
    }

    static ActivityController<MasterSettingsActivity> openSettings(
            ActivityController<DeviceListActivity> launcher) {
        // The activity's own menu handler runs; the shadow records the started intent instead of
        // launching anything.
        shadowOf(launcher.get()).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // The steps follow a real screen change: launcher paused, settings created and resumed,
        // then launcher stopped. The visible-screen count goes 1, 2, 1 and never reaches 0, so no
        // background return is seen.
        launcher.pause();
        ActivityController<MasterSettingsActivity> settings =
                Robolectric.buildActivity(MasterSettingsActivity.class, intent).setup();
        launcher.stop();
        settle();
        return settings;
    }

    /** Each shown row: its visible texts and the descriptions of its visible buttons. */
    static List<String> rows(ListView listView) {
        // Only the row views the list has attached are read, not the adapter's item count.
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < listView.getChildCount(); i++) {
            rows.add(String.join(" ", shown(listView.getChildAt(i))));
        }
        return rows;
    }

    private static List<String> shown(View view) {
        List<String> words = new ArrayList<>();
        collect(view, words);
        return words;
    }

    private static void collect(View view, List<String> words) {
        // A hidden view and all its children add nothing, which is how a missing Up or Down arrow
        // shows in a row's text.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), words);
            }
        } else if (view instanceof TextView) {
            // Empty texts are skipped, so a row with no visible text joins to "".
            if (((TextView) view).getText().length() > 0) {
                words.add(((TextView) view).getText().toString());
            }
        } else if (view.getContentDescription() != null) {
            words.add(view.getContentDescription().toString());
        }
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.activity_master_settings_listView);
    }

    /**
     * row is a position among the attached row views, and the button is looked up inside that row.
     */
    private static void click(ListView listView, int row, int buttonId) {
        listView.getChildAt(row).findViewById(buttonId).performClick();
        settle();
    }

    /**
     * Answers the most recent dialog: BUTTON_POSITIVE is yes, BUTTON_NEGATIVE is no.
     */
    private static void answer(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
    }

    @Test
    public void launcherListsDevicesAndOpensSettings() throws Exception {
        writeDevices("Kitchen", "Garden");
        launcher = Robolectric.buildActivity(DeviceListActivity.class).setup();
        settle();
        // The device names, then the action bar: the app's title and the Settings item.
        assertEquals(Arrays.asList("Kitchen", "Garden", "Ambient", "Settings"),
                shown(launcher.get().getWindow().getDecorView()));
        // Taken before leaving, because the launcher is only restarted, not recreated, so this
        // same list view is checked at the end.
        ListView names = launcher.get().findViewById(R.id.activity_device_list_listView);
        ActivityController<MasterSettingsActivity> settings = openSettings(launcher);
        // Calls for a result are recorded apart from plain starts, and this confirms the launcher
        // asked for one.
        Intent started = shadowOf(launcher.get()).getNextStartedActivityForResult().intent;
        assertEquals(MasterSettingsActivity.class.getName(), started.getComponent().getClassName());

        // A device deleted there shows once the settings screen is left with its up arrow.
        click(list(settings.get()), 0, R.id.list_item_alarmbox_master_deleteButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(settings.get()).clickMenuItem(android.R.id.home);
        settings.pause();
        // Hands the settings screen's result code to the launcher's onActivityResult; with
        // RESULT_OK it rebuilds the list from the shared manager, which already dropped "Kitchen".
        shadowOf(launcher.get()).receiveResult(started, shadowOf(settings.get()).getResultCode(),
                shadowOf(settings.get()).getResultIntent());
        launcher.restart().resume();
        settle();
        assertEquals(Arrays.asList("Garden"), rows(names));
    }

    @Test
    public void settingsListsDevicesWithArrowsAtTheRightEnds() throws Exception {
        writeDevices("A", "B", "C");
        MasterSettingsActivity settings = openSettings().get();
        ActionBar actionBar = settings.getActionBar();
        assertEquals("Known devices", actionBar.getTitle());
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Three device rows, the first without Up and the last without Down, then the rows after
        // the devices; "" is a row with no visible text.
        assertEquals(Arrays.asList("A Delete Down", "B Delete Up Down", "C Delete Up",
                "", "How to start", "", "Version 1.1.2"), rows(list(settings)));
    }

    @Test
    public void settingsRowsForNoneAndOneDevice() throws Exception {
        writeDevices("Only");
        ListView listView = list(openSettings().get());
        // With a single device, neither arrow shows.
        assertEquals(Arrays.asList("Only Delete", "", "How to start", "", "Version 1.1.2"),
                rows(listView));

        click(listView, 0, R.id.list_item_alarmbox_master_deleteButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        // After deleting the only device, a placeholder row takes its place.
        assertEquals(Arrays.asList("No paired devices", "", "How to start", "", "Version 1.1.2"),
                rows(listView));
    }

    @Test
    public void deleteAsksAndYesRemovesWhileNoKeeps() throws Exception {
        writeDevices("A", "B", "C");
        ListView listView = list(openSettings().get());

        click(listView, 1, R.id.list_item_alarmbox_master_deleteButton);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete device", shadowOf(dialog).getTitle());
        assertEquals("Do you really want to delete this device?", shadowOf(dialog).getMessage());
        answer(AlertDialog.BUTTON_NEGATIVE);
        // No leaves the file unchanged.
        assertEquals(Arrays.asList("A", "B", "C"), storedNames());

        click(listView, 1, R.id.list_item_alarmbox_master_deleteButton);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList("A Delete Down", "C Delete Up",
                "", "How to start", "", "Version 1.1.2"), rows(listView));
        assertEquals(Arrays.asList("A", "C"), storedNames());
    }

    @Test
    public void upAndDownSwapWithTheNeighbourAndTheOrderLasts() throws Exception {
        writeDevices("A", "B", "C");
        ListView listView = list(openSettings().get());

        // Up on row 2 swaps C with B, giving [A, C, B]; Down on row 0 then swaps A with C, giving
        // [C, A, B].
        click(listView, 2, R.id.list_item_alarmbox_master_upButton);
        assertEquals(Arrays.asList("A Delete Down", "C Delete Up Down", "B Delete Up"),
                rows(listView).subList(0, 3));
        click(listView, 0, R.id.list_item_alarmbox_master_downButton);
        // The order is saved, and the app reads it at its next start.
        assertEquals(Arrays.asList("C", "A", "B"), storedNames());
    }

    @Test
    public void howToStartRowOpensItsScreen() throws Exception {
        writeDevices("A");
        MasterSettingsActivity settings = openSettings().get();
        // With one device, row 0 is that device, row 1 is empty and row 2 is "How to start".
        list(settings).getChildAt(2).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HowToStartActivity.class.getName(), intent.getComponent().getClassName());

        Activity howTo = Robolectric.buildActivity(HowToStartActivity.class, intent).setup().get();
        // That screen shows only this one text.
        assertEquals(Arrays.asList(howTo.getString(R.string.how_to_start_text)),
                shown(howTo.findViewById(android.R.id.content)));
    }

    @Test
    public void upArrowLeavesWithResultOk() throws Exception {
        writeDevices("A");
        MasterSettingsActivity settings = openSettings().get();
        shadowOf(settings).clickMenuItem(android.R.id.home);
        // The result must be RESULT_OK for DeviceListActivity to refresh its list.
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void backFromTheBackgroundStartsTheDeviceListAgain() throws Exception {
        writeDevices("A");
        ActivityController<MasterSettingsActivity> settings = openSettings();
        // The first opening does not start the launcher again.
        assertNull(shadowOf(settings.get()).getNextStartedActivity());

        // The launcher is already stopped, so stopping settings brings the count to 0; when
        // settings resumes, it is expected to start DeviceListActivity with CLEAR_TOP.
        settings.pause().stop();
        settings.restart().resume();
        Intent back = shadowOf(settings.get()).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // To "How to start" and back is not the background.
        list(settings.get()).getChildAt(2).performClick();
        Intent intent = shadowOf(settings.get()).getNextStartedActivity();
        // Order of a real change: settings paused, the new screen started (count 2), settings
        // stopped (1), the new screen paused, settings restarted (2), the new screen stopped (1);
        // the count never reaches 0, so nothing is started again.
        settings.pause();
        ActivityController<HowToStartActivity> howTo =
                Robolectric.buildActivity(HowToStartActivity.class, intent).setup();
        settings.stop();
        howTo.pause();
        settings.restart().resume();
        howTo.stop();
        assertNull(shadowOf(settings.get()).getNextStartedActivity());
    }
}
