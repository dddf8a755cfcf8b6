/*
 * Robolectric tests that drive MainActivity through its lifecycle. They check the status texts,
 * the runtime permission request, the start of the foreground service, the notification-access
 * button, the battery row, the settings buttons, the reports sent to the companion app, and the
 * recording labels driven by OrganizationSettingsService. Each test builds a fresh activity
 * against the test application, whose permissions, secure settings and installed packages it
 * changes before or between lifecycle steps.
 */
package com.fennotra.salestrail.standalone.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennotra.salestrail.standalone.recorder.recording.OrganizationSettingsService;
import com.fennotra.salestrail.standalone.recorder.whatsapp.WhatsAppNotificationListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Permissions granted, settings written and services started on this application are read back
     * through its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void opensWithTitleStatusTextsAndAsksForMissingPermissions() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();

        assertEquals(app.getString(R.string.app_name), activity.getTitle().toString());
        assertEquals("Accessibility Service Disabled", text(activity, R.id.accessibility_enabled_text));
        assertEquals("Battery optimizations in use", text(activity, R.id.battery_optimized_text));
        // With nothing granted, setup must ask for at least microphone, phone state and
        // notification permissions in one request; other permissions may be in it too.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .containsAll(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS)));

        // A denial closes the dialog and resumes the activity, which must not ask again at once.
        final Object request = shadowOf(activity).getLastRequestedPermission();
        // A pause and resume stands for the permission dialog closing. The last request must still
        // be the same object, which shows that no second request was made.
        controller.pause().resume();
        assertSame(request, shadowOf(activity).getLastRequestedPermission());
        // A full stop and restart, as when the user leaves and returns, lets the activity ask
        // again, so a new request object is recorded.
        controller.pause().stop().restart().start().resume();
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void resumeWithEveryPermissionStartsForegroundServiceWithItsNotification() throws Exception {
        // With every permission the activity checks already granted, setup requests none and goes
        // on to start the foreground service.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS,
                Manifest.permission.POST_NOTIFICATIONS);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The service is started from StartStandaloneForegroundService's executor thread, so the
        // test polls: up to 250 tries 20 ms apart, about five seconds. If nothing arrives, started
        // stays null and the next assertion fails.
        Intent started = null;
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(StandaloneForegroundService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built from it and
        // onStartCommand is called by hand to capture its foreground notification.
        final StandaloneForegroundService service =
                Robolectric.buildService(StandaloneForegroundService.class, started).create().startCommand(0, 1).get();
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        // The notification must sit on the channel that NotificationChannels creates and carry the
        // launcher icon.
        assertEquals(NotificationChannels.getChannelId(app), notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void whatsAppSwitchIsStoredAndAsksForNotificationAccessUntilGranted() {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = controller.get();
        // The notification-access button stays hidden while the switch is off.
        assertEquals(View.GONE, visibility(activity, R.id.open_read_notification_settings));

        ((CheckBox) activity.findViewById(R.id.enable_whatsapp_checkbox)).setChecked(true);
        // Checking the box stores the flag at once, and the static getter reads it without the
        // activity.
        assertTrue(MainActivity.isWhatsAppEnabled(app));
        // The button's visibility is refreshed only on resume, so a pause and resume comes before
        // the check.
        controller.pause().resume();
        assertEquals(View.VISIBLE, visibility(activity, R.id.open_read_notification_settings));

        // Listing this app's listener component in the enabled listeners setting counts as granted
        // access, and the next resume hides the button again.
        Settings.Secure.putString(app.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(app, WhatsAppNotificationListener.class).flattenToString());
        controller.pause().resume();
        assertEquals(View.GONE, visibility(activity, R.id.open_read_notification_settings));
    }

    @Test
    public void unrestrictedBatteryHidesItsTextAndButton() {
        // With the package exempt from battery optimizations, the text reads unrestricted. Both
        // the text and its button become INVISIBLE, which keeps their layout space, rather than
        // GONE.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Battery unrestricted", text(activity, R.id.battery_optimized_text));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.battery_optimized_text));
        assertEquals(View.INVISIBLE, visibility(activity, R.id.battery_optimized_button));
    }

    @Test
    public void settingsButtonsOpenTheirScreens() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Buttons and expected intent actions are paired by index, so each click must start the
        // next recorded activity in this order.
        final int[] buttons = {R.id.accessibility_enabled_button, R.id.battery_optimized_button,
                R.id.open_read_notification_settings, R.id.download_apk_button};
        final String[] actions = {Settings.ACTION_ACCESSIBILITY_SETTINGS, Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, Intent.ACTION_VIEW};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            assertEquals(actions[i], shadowOf(activity).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void resumeReportsToCompanionAppOnlyWhenInstalled() {
        // Without the companion package installed, resuming starts no service.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedService());

        final PackageInfo companion = new PackageInfo();
        companion.packageName = MainActivity.MAIN_APP_PACKAGE;
        // Once the package manager knows MAIN_APP_PACKAGE, setup starts two services in order: a
        // settings fetch, then a report of the recorder's permissions addressed to that package.
        shadowOf(app.getPackageManager()).installPackage(companion);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("com.fennotra.react.android.standalone.fetchsettings",
                shadowOf(app).getNextStartedService().getAction());
        final Intent permissions = shadowOf(app).getNextStartedService();
        assertEquals("com.fennotra.react.android.standalone.recordersettings", permissions.getAction());
        assertEquals(MainActivity.MAIN_APP_PACKAGE, permissions.getComponent().getPackageName());
        // With nothing granted, the report says recording is not permitted while notification
        // reading is on. Each default is the opposite of the expected value, so a missing key
        // fails the assertion.
        final Bundle bundle = permissions.getBundleExtra("RECORDER_PERMISSIONS");
        assertEquals(false, bundle.getBoolean("hasRecordingPermission", true));
        assertEquals(true, bundle.getBoolean("readNotificationsEnabled", false));
    }

    /**
     * Delivers the companion app's three recording toggles through OrganizationSettingsService. It
     * then idles the main looper so that anything posted to the main thread has run before the
     * assertions.
     */
    private static void sendRecordingSettings(boolean inbuilt, boolean salestrail, boolean whatsApp) {
        final String extra = "com.fennotra.salestrail.standalone.recorder.settings.extra.";
        Robolectric.buildIntentService(OrganizationSettingsService.class, new Intent(
                "com.fennotra.salestrail.standalone.recorder.recording.action.RECORDING_SETTINGS")
                .putExtra(extra + "INBUILT_TOGGLE_SELECTED", inbuilt)
                .putExtra(extra + "ST_TOGGLE_SELECTED", salestrail)
                .putExtra(extra + "WHATSAPP_ST_TOGGLE_SELECTED", whatsApp)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void companionRecordingSettingsSwapCheckboxForLabelsUntilSimLabelTapped() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Inbuilt on, own recording off, chat recording on: the checkbox is hidden and read-only
        // labels show the two states.
        sendRecordingSettings(true, false, true);
        assertEquals(View.GONE, visibility(activity, R.id.enable_whatsapp_checkbox));
        assertEquals(app.getString(R.string.sim_recording_using_inbuilt), text(activity, R.id.sim_recording_label));
        assertEquals(app.getString(R.string.whatsapp_recording_enabled), text(activity, R.id.whatsapp_recording_label));
        // With both inbuilt and own recording on, the SIM label switches to its enabled text, and
        // the chat label follows its flag to disabled.
        sendRecordingSettings(true, true, false);
        assertEquals(app.getString(R.string.sim_recording_enabled), text(activity, R.id.sim_recording_label));
        assertEquals(app.getString(R.string.whatsapp_recording_disabled), text(activity, R.id.whatsapp_recording_label));

        // Tapping the SIM label clears the settings received from the companion app. An
        // organization settings intent with no extras then brings the checkbox back and hides the
        // label.
        activity.findViewById(R.id.sim_recording_label).performClick();
        assertEquals(false, OrganizationSettingsService.recordingSettingsFromStandalonePresent(app));
        Robolectric.buildIntentService(OrganizationSettingsService.class, new Intent(
                "com.fennotra.salestrail.standalone.recorder.recording.action.ORGANIZATION_SETTINGS")).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, visibility(activity, R.id.enable_whatsapp_checkbox));
        assertEquals(View.GONE, visibility(activity, R.id.sim_recording_label));
    }
}
