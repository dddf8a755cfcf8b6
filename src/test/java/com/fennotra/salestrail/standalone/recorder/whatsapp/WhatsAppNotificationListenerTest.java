package com.fennotra.salestrail.standalone.recorder.whatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Process;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.fennotra.salestrail.standalone.recorder.MainActivity;
import com.fennotra.salestrail.standalone.recorder.StandaloneCallUtil;
import com.fennotra.salestrail.standalone.recorder.recording.CallAccessibilityService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WhatsAppNotificationListenerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CallAccessibilityService service;
    private WhatsAppNotificationListener listener;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_CONTACTS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                new ComponentName(app, CallAccessibilityService.class).flattenToString());
        TestContactsProvider.install().add(7, Phone.CONTENT_ITEM_TYPE, "Ada Lovelace", "com.whatsapp",
                "data1", "+442079460000");
        service = Robolectric.buildService(CallAccessibilityService.class).create().get();
        service.onServiceConnected();
        listener = Robolectric.buildService(WhatsAppNotificationListener.class).create().get();
    }

    private StatusBarNotification callNotification(boolean answered) {
        final Notification notification = new Notification.Builder(app, "calls")
                .setCategory(Notification.CATEGORY_CALL)
                .setContentTitle("Ada Lovelace")
                .setFullScreenIntent(PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE), true)
                .setUsesChronometer(answered)
                .build();
        return new StatusBarNotification("com.whatsapp", "com.whatsapp", 1, null, 0, 0, notification,
                Process.myUserHandle(), null, 0);
    }

    private void deliverToService() {
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
             intent = shadowOf(app).getNextStartedService()) {
            service.onStartCommand(intent, 0, 1);
        }
    }

    @Test
    public void whatsAppCallRecordsIntoFileNamedAfterContactsNumber() {
        MainActivity.setWhatsAppEnabled(app, true);
        listener.onNotificationPosted(callNotification(false));
        listener.onNotificationPosted(callNotification(true));
        deliverToService();
        listener.onNotificationRemoved(callNotification(true));
        deliverToService();

        final String[] recordings = StandaloneCallUtil.getDirectoryForRecording(app).list();
        assertEquals(1, recordings.length);
        assertEquals(true, recordings[0].startsWith("+442079460000_"));
    }

    @Test
    public void nothingRecordsWhileWhatsAppRecordingIsDisabled() {
        listener.onNotificationPosted(callNotification(false));
        listener.onNotificationRemoved(callNotification(false));
        assertNull(shadowOf(app).getNextStartedService());
    }
}
