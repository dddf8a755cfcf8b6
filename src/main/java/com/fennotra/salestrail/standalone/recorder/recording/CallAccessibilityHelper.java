/*
 * Sends commands to CallAccessibilityService as startService intents, one action per method: hand
 * over a call number, show the start button, start recording, or stop recording. Each method
 * returns silently when the context is null, and set also skips a number without text. The service
 * acts on these intents only while its receiver exists.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import android.content.Context;
import android.content.Intent;

import com.fennotra.salestrail.standalone.recorder.StringUtils;

public class CallAccessibilityHelper {

    private static final String LOG_TAG = CallAccessibilityHelper.class.getSimpleName();

    /**
     * The number travels in the "Current" extra, which the service passes to its receiver's
     * onNumberReceived.
     */
    public static void set(final Context context, String number) {
        if (context != null && StringUtils.hasText(number)) {
            Intent intent = new Intent(context, CallAccessibilityService.class);
            intent.setAction(CallAccessibilityService.ACCESSIBILITY_NUMBER_RECORDING);
            intent.putExtra("Current", number);
            context.startService(intent);
        }
    }

    /**
     * Whether the start button really appears is decided by the service from the manual-recording
     * setting.
     */
    public static void show(final Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(CallAccessibilityService.ACCESSIBILITY_SHOW_START_RECORDING);
        context.startService(intent);
    }

    public static void start(final Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(CallAccessibilityService.ACCESSIBILITY_START_RECORDING);
        context.startService(intent);
    }

    public static void stop(final Context context) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(CallAccessibilityService.ACCESSIBILITY_STOP_RECORDING);
        context.startService(intent);
    }

}
