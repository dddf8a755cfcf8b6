/*
 * Follows one call at a time through the call notifications of the two watched packages and
 * reports its start, number and end to CallAccessibilityService. The first call notification seen
 * while nothing is tracked opens a builder and remembers that notification's key, but only when
 * MainActivity's switch is on. Later posts with the same key fill in direction and answer time,
 * and posts with other keys are ignored. Removal of the keyed notification builds the call, clears
 * both fields and reports the end.
 */
package com.fennotra.salestrail.standalone.recorder.whatsapp;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.fennotra.salestrail.standalone.recorder.MainActivity;
import com.fennotra.salestrail.standalone.recorder.StringUtils;
import com.fennotra.salestrail.standalone.recorder.recording.CallAccessibilityService;

import java.time.Instant;

/**
 * Turns WhatsApp call notifications into CallAccessibilityService's WhatsApp events while
 * WhatsApp recording is enabled. One call at a time: its notification's first post starts it,
 * later posts fill in its details, and its removal ends it.
 */
public class WhatsAppNotificationListener extends NotificationListenerService {

    private static final String LOG_TAG = WhatsAppNotificationListener.class.getSimpleName();
    private static final String WHATSAPP = "com.whatsapp";
    private static final String WHATSAPP_BUSINESS = "com.whatsapp.w4b";

    /**
     * Null whenever no call is tracked; it is set and cleared together with callKey.
     */
    private WhatsAppCall.WhatsAppBuilder call;
    private String callKey;

    private static boolean isWhatsAppCall(final StatusBarNotification sbn) {
        return (WHATSAPP.equals(sbn.getPackageName()) || WHATSAPP_BUSINESS.equals(sbn.getPackageName()))
                && Notification.CATEGORY_CALL.equals(sbn.getNotification().category);
    }

    @Override
    public void onNotificationPosted(final StatusBarNotification sbn) {
        if (!isWhatsAppCall(sbn)) {
            return;
        }
        final Notification notification = sbn.getNotification();
        if (call == null) {
            if (!MainActivity.isWhatsAppEnabled(this)) {
                return;
            }
            final CharSequence title = notification.extras.getCharSequence(Notification.EXTRA_TITLE);
            final String name = title == null ? null : title.toString();
            callKey = sbn.getKey();
            call = new WhatsAppCall.WhatsAppBuilder(this)
                    .setName(name)
                    .setWhatsAppBusiness(WHATSAPP_BUSINESS.equals(sbn.getPackageName()))
                    .setOffhookStart(Instant.now());
            CallAccessibilityService.whatsAppCallStarted(this);
            // The number is looked up by the notification title. When the lookup returns null or
            // blank text, the call keeps no number and no number event is sent.
            final String number = ContactUtil.getWhatsAppContactPhoneWithName(this, name);
            if (StringUtils.hasText(number)) {
                call.setNumber(number);
                CallAccessibilityService.whatsAppNumberReceived(this, number);
            }
        } else if (!sbn.getKey().equals(callKey)) {
            return;
        }
        // An incoming call rings with a full-screen intent; an answered call counts its time
        // with a chronometer from its start.
        if (!call.isInboundSet()) {
            // Decided on the first post that reaches here, which for a new call is its very first,
            // so later updates cannot flip the direction.
            call.setInbound(notification.fullScreenIntent != null);
        }
        if (!call.isStartTimeSet() && notification.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER)) {
            // The notification's when field is the chronometer base in epoch milliseconds. The
            // answer time is therefore the moment the chronometer counts from, not the arrival of
            // this post, and the same instant closes the off-hook phase.
            final Instant start = Instant.ofEpochMilli(notification.when);
            call.setAnswered(true).setStart(start).setOffhookEnd(start);
        }
    }

    @Override
    public void onNotificationRemoved(final StatusBarNotification sbn) {
        if (call == null || !sbn.getKey().equals(callKey)) {
            return;
        }
        // The end time is read from the clock when the keyed notification is removed.
        final WhatsAppCall ended = call.setEnd(Instant.now()).build();
        call = null;
        callKey = null;
        Log.d(LOG_TAG, "WhatsApp call ended: " + ended);
        CallAccessibilityService.whatsAppCallEnded(this);
    }
}
