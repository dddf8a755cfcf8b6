/*
 * Robolectric tests that run CallAccessibilityService through phone-state broadcasts and
 * CallAccessibilityHelper commands. They check the recorder it holds, its overlay views, the files
 * in the recordings directory and the copies in MediaStore. setUp grants microphone and
 * notification permissions and connects one service per test, and the service's private recorder
 * and overlay root are read by reflection. Organization settings are sent before the call whose
 * handling they should change.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Spinner;

import com.fennotra.salestrail.standalone.recorder.MainActivity;
import com.fennotra.salestrail.standalone.recorder.R;
import com.fennotra.salestrail.standalone.recorder.StandaloneCallUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallAccessibilityServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CallAccessibilityService service;

    @Before
    public void setUp() {
        // Granted before the service connects, so every call in a test sees them.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(CallAccessibilityService.class).create().get();
        service.onServiceConnected();
    }

    /**
     * Writes this service's flattened component as the enabled accessibility services value, which
     * is exactly what StandaloneCallUtil.isAccessibilityServiceEnabled splits on colons and
     * matches.
     */
    private void enableAccessibilityService() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, CallAccessibilityService.class).flattenToString());
    }

    /**
     * Sends the phone-state broadcast with the given state and number, then idles the main looper
     * so the service has handled it before the test goes on.
     */
    private void phoneState(String state, String number) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra("incoming_number", number));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads a private field by name from the object's runtime class. Renaming that field in the
     * service makes these tests fail with NoSuchFieldException.
     */
    private static Object field(Object owner, String name) throws Exception {
        final Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * The directory is created on first use, so an empty one gives a zero-length array.
     */
    private String[] recordings() {
        return StandaloneCallUtil.getDirectoryForRecording(app).list();
    }

    /**
     * Collects the display name of every audio entry on the primary external volume.
     */
    private List<String> mediaStoreNames() {
        final List<String> names = new ArrayList<>();
        try (Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Media.getContentUri(
                MediaStore.VOLUME_EXTERNAL_PRIMARY), new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0));
            }
        }
        return names;
    }

    @Test
    public void simCallRecordsFromChosenSourceIntoFileNamedAfterNumber() throws Exception {
        enableAccessibilityService();
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.spinner)).setSelection(1);
        // Spinner position 1 is the choice the test expects to become VOICE_COMMUNICATION. Idling
        // lets the selection be stored before the call begins.
        shadowOf(Looper.getMainLooper()).idle();

        // Recording already runs while ringing. The MediaRecorder is taken from inside the
        // service's recorder to read the audio source it was given.
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+1 555 0100");
        final MediaRecorder mediaRecorder = (MediaRecorder) field(field(service, "recorder"), "mediaRecorder");
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, shadowOf(mediaRecorder).getAudioSource());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // The file name is the number with spaces removed, such as +15550100, then an underscore
        // and a timestamp of a four-digit field followed by five two-digit fields. The one
        // MediaStore copy adds a salestrail_ prefix to that name.
        final String name = recordings()[0];
        assertEquals(true, name.matches("\\+15550100_\\d{4}(-\\d\\d){5}\\.m4a"));
        assertEquals(Collections.singletonList("salestrail_" + name), mediaStoreNames());
    }

    private View overlay(int id) throws Exception {
        return ((View) field(service, "parent")).findViewById(id);
    }

    private int visibility(int id) throws Exception {
        return overlay(id).getVisibility();
    }

    private static void sendOrganizationSettings(boolean allowRecording, boolean allowManualRecording,
                                                 boolean allowStopRecording) {
        final String extra = "com.fennotra.salestrail.standalone.recorder.settings.extra.";
        Robolectric.buildIntentService(OrganizationSettingsService.class, new Intent(
                "com.fennotra.salestrail.standalone.recorder.recording.action.ORGANIZATION_SETTINGS")
                .putExtra(extra + "ALLOW_RECORDING", allowRecording)
                .putExtra(extra + "ALLOW_MANUAL_RECORDING", allowManualRecording)
                .putExtra(extra + "ALLOW_STOP_RECORDING", allowStopRecording)).create().handleIntent();
    }

    @Test
    public void overlayStopButtonEndsTheRecording() throws Exception {
        enableAccessibilityService();
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5550101");
        // An off-hook call under default settings shows the stop button and hides the recording
        // indicator.
        assertEquals(View.VISIBLE, visibility(R.id.recordAccessibilityStopButton));
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityRecording));

        overlay(R.id.recordAccessibilityStopButton).performClick();
        // Stopping from the overlay drops the service's recorder and leaves a file already named
        // after the number, before the line goes idle.
        assertNull(field(service, "recorder"));
        assertEquals(true, recordings()[0].startsWith("5550101_"));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void organizationSettingsPickIndicatorOrForbidRecording() throws Exception {
        enableAccessibilityService();
        // Recording allowed, manual recording allowed, stopping not allowed: the overlay shows the
        // indicator in place of the stop button.
        sendOrganizationSettings(true, true, false);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550102");
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityStopButton));
        assertEquals(View.VISIBLE, visibility(R.id.recordAccessibilityRecording));
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Idle finishes this single recording. Showing the overlay again outside a call hides the
        // indicator.
        assertEquals(1, recordings().length);
        CallAccessibilityHelper.show(app);
        deliverHelperCommand();
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityRecording));

        // With recording forbidden, a full ringing-to-idle call adds no file and no MediaStore
        // entry, so both counts stay at one from the first call.
        sendOrganizationSettings(false, true, true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550103");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(1, recordings().length);
        CallAccessibilityHelper.show(app);
        deliverHelperCommand();
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityRecording));
        assertEquals(1, mediaStoreNames().size());
    }

    @Test
    public void callWithAccessibilityServiceOffPostsNotificationAndRecordsNothing() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5550104");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // With the accessibility service not enabled, the call posts a notification under this id
        // with a permission title and leaves the directory empty.
        final Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1297);
        assertEquals("No Accessibility Service Permission", shadowOf(notification).getContentTitle().toString());
        assertEquals(0, recordings().length);
    }

    /**
     * Helper commands go out as service starts on the application. Robolectric only records them,
     * so the next recorded intent is passed to onStartCommand by hand.
     */
    private void deliverHelperCommand() {
        service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
    }

    @Test
    public void helperCommandsSetNumberShowStartAndStop() throws Exception {
        enableAccessibilityService();
        CallAccessibilityHelper.show(app);
        deliverHelperCommand();
        assertEquals(View.VISIBLE, visibility(R.id.recordAccessibilityStartButton));

        // The number set here is what stop later names the file after, with spaces removed.
        CallAccessibilityHelper.set(app, "+1 555 0105");
        deliverHelperCommand();
        CallAccessibilityHelper.start(app);
        deliverHelperCommand();
        assertEquals(true, ((CallMediaRecorder) field(service, "recorder")).isRecording());
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityStartButton));

        CallAccessibilityHelper.stop(app);
        deliverHelperCommand();
        assertNull(field(service, "recorder"));
        assertEquals(true, recordings()[0].startsWith("+15550105_"));
    }

    @Test
    public void startButtonShowsOnlyWhenManualRecordingIsAllowedAndStartsRecording() throws Exception {
        enableAccessibilityService();
        // With manual recording off, the start button stays hidden even when the overlay is shown.
        sendOrganizationSettings(true, false, true);
        CallAccessibilityHelper.show(app);
        deliverHelperCommand();
        assertEquals(View.GONE, visibility(R.id.recordAccessibilityStartButton));

        sendOrganizationSettings(true, true, true);
        CallAccessibilityHelper.show(app);
        deliverHelperCommand();
        assertEquals(View.VISIBLE, visibility(R.id.recordAccessibilityStartButton));
        // Clicking start begins recording at once. Because stopping is allowed, the stop button
        // then shows.
        overlay(R.id.recordAccessibilityStartButton).performClick();
        assertEquals(true, ((CallMediaRecorder) field(service, "recorder")).isRecording());
        assertEquals(View.VISIBLE, visibility(R.id.recordAccessibilityStopButton));
    }
}
