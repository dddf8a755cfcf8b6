/*
 * Receives settings intents on the service's worker thread, stores their boolean flags in one
 * private SharedPreferences file, and then sends a local "MainActivity.SETTINGS_REFRESHED"
 * broadcast so listeners can re-read them. Two kinds of intent are handled: organization
 * permissions and recording toggles. The static readers open the same file by name, so they see
 * whatever the handler last wrote. The readers use the same defaults as the writer: true for the
 * organization permissions and false for the toggles. Because a toggle that was never received
 * also reads as false, recordingSettingsFromStandalonePresent is the way to tell the two apart.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives organization and recording settings via intents and stores them in SharedPreferences.
 */
public class OrganizationSettingsService extends IntentService {

    /**
     * Actions are matched case-insensitively in onHandleIntent. A null intent or any other action
     * falls through both branches, so nothing is written and nothing is broadcast.
     */
    private static final String ACTION_ORGANIZATION_SETTINGS = "com.fennotra.salestrail.standalone.recorder.recording.action.ORGANIZATION_SETTINGS";
    private static final String ACTION_RECORDING_SETTINGS = "com.fennotra.salestrail.standalone.recorder.recording.action.RECORDING_SETTINGS";

    /**
     * These are the names of the intent extras, not of the stored values. Each flag is saved under
     * a shorter preference key, for example this one under "INBUILT_TOGGLE_SELECTED".
     */
    private static final String EXTRA_INBUILT_TOGGLE_SELECTED = "com.fennotra.salestrail.standalone.recorder.settings.extra.INBUILT_TOGGLE_SELECTED";
    private static final String EXTRA_ST_TOGGLE_SELECTED = "com.fennotra.salestrail.standalone.recorder.settings.extra.ST_TOGGLE_SELECTED";
    private static final String EXTRA_WHATSAPP_ST_TOGGLE_SELECTED = "com.fennotra.salestrail.standalone.recorder.settings.extra.WHATSAPP_ST_TOGGLE_SELECTED";
    private static final String EXTRA_ALLOW_RECORDING = "com.fennotra.salestrail.standalone.recorder.settings.extra.ALLOW_RECORDING";
    private static final String EXTRA_ALLOW_MANUAL_RECORDING = "com.fennotra.salestrail.standalone.recorder.settings.extra.ALLOW_MANUAL_RECORDING";
    private static final String EXTRA_ALLOW_STOP_RECORDING = "com.fennotra.salestrail.standalone.recorder.settings.extra.ALLOW_STOP_RECORDING";

    public OrganizationSettingsService() {
        // IntentService uses this string to name its worker thread.
        super("OrganizationSettingsService");
    }

    /**
     * IntentService queues intents and handles them one at a time off the main thread, so the two
     * branches never run concurrently with each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && ACTION_ORGANIZATION_SETTINGS.equalsIgnoreCase(intent.getAction())) {

            // A missing extra counts as true, the same default the readers use, so a partial
            // intent stores the permissive value for each flag it leaves out.
            final boolean allowRecording = intent.getBooleanExtra(EXTRA_ALLOW_RECORDING, true);
            final boolean isAllowManualRecording = intent.getBooleanExtra(EXTRA_ALLOW_MANUAL_RECORDING, true);
            final boolean isAllowStopRecording = intent.getBooleanExtra(EXTRA_ALLOW_STOP_RECORDING, true);

            final SharedPreferences sharedPreferences = getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("ALLOW_RECORDING", allowRecording);
            editor.putBoolean("ALLOW_MANUAL_RECORDING", isAllowManualRecording);
            editor.putBoolean("ALLOW_STOP_RECORDING", isAllowStopRecording);
            // apply() updates the shared in-memory preferences at once and writes to disk later,
            // so a getter called in the same process right after this sees the new values.
            editor.apply();

            Log.d("OrganizationSettingsService", "Got organization settings: " + allowRecording + ", " + isAllowManualRecording + ", " + isAllowStopRecording);
            // The broadcast is sent after apply(), so a receiver that calls the static getters
            // reads the values just stored.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.SETTINGS_REFRESHED"));

        } else if (intent != null && ACTION_RECORDING_SETTINGS.equalsIgnoreCase(intent.getAction())) {

            // A missing toggle extra is stored as false, which matches the readers' default.
            final boolean inbuiltToggleSelected = intent.getBooleanExtra(EXTRA_INBUILT_TOGGLE_SELECTED, false);
            final boolean stToggleSelected = intent.getBooleanExtra(EXTRA_ST_TOGGLE_SELECTED, false);
            final boolean whatsAppStToggleSelected = intent.getBooleanExtra(EXTRA_WHATSAPP_ST_TOGGLE_SELECTED, false);

            final SharedPreferences sharedPreferences = getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("INBUILT_TOGGLE_SELECTED", inbuiltToggleSelected);
            editor.putBoolean("ST_TOGGLE_SELECTED", stToggleSelected);
            // The extra's name contains "ST", but the value is stored under
            // "WHATSAPP_TOGGLE_SELECTED". That is the key read by
            // isWhatsAppSalestrailToggleSelected and checked for presence below.
            editor.putBoolean("WHATSAPP_TOGGLE_SELECTED", whatsAppStToggleSelected);
            editor.apply();

            Log.d("OrganizationSettingsService", "Got recording settings: " + inbuiltToggleSelected + ", " + stToggleSelected + ", " + whatsAppStToggleSelected);
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("MainActivity.SETTINGS_REFRESHED"));
        }
    }

    /**
     * Returns true only after all three toggle keys have been written, which happens together in
     * the recording-settings branch. This separates "received and false" from "never received",
     * which the getters cannot do.
     */
    public static boolean recordingSettingsFromStandalonePresent(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.contains("INBUILT_TOGGLE_SELECTED") && sharedPreferences.contains("ST_TOGGLE_SELECTED") && sharedPreferences.contains("WHATSAPP_TOGGLE_SELECTED");

    }

    public static boolean isInbuiltToggleSelected(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("INBUILT_TOGGLE_SELECTED", false);
    }

    public static boolean isSalestrailToggleSelected(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("ST_TOGGLE_SELECTED", false);
    }

    public static boolean isWhatsAppSalestrailToggleSelected(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("WHATSAPP_TOGGLE_SELECTED", false);
    }

    /**
     * An unset key reads as true, so recording is allowed until an organization-settings intent
     * stores false.
     */
    public static boolean isAllowRecording(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("ALLOW_RECORDING", true);
    }

    public static boolean isAllowManualRecording(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("ALLOW_MANUAL_RECORDING", true);
    }

    public static boolean isAllowStopRecording(Context context) {
        final SharedPreferences sharedPreferences = context.getSharedPreferences("SalestrailRecorderOrgSettings", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("ALLOW_STOP_RECORDING", true);
    }
}
