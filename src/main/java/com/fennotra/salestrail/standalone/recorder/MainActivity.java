package com.fennotra.salestrail.standalone.recorder;

import static android.content.Intent.FLAG_ACTIVITY_NEW_TASK;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.collect.Lists;
import com.fennotra.salestrail.standalone.recorder.recording.OrganizationSettingsService;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

public class MainActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {
    final private List<Pair<String, Integer>> sources;

    public static final String MAIN_APP_PACKAGE = "com.fennotra.react.android";
    private static String[] PERMISSIONS;

    static {
        // Each branch lists what that SDK level needs. From 34 the two foreground service types
        // are added, from 33 POST_NOTIFICATIONS is added, and from 32 WRITE_EXTERNAL_STORAGE is
        // left out. The 33 and 32 branches test equality, so anything at 31 or below takes the
        // last branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            PERMISSIONS = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.POST_NOTIFICATIONS
            };
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) {
            PERMISSIONS = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };

        } else {
            PERMISSIONS = new String[]{
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.CALL_PHONE,
                    Manifest.permission.READ_CALL_LOG,
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_CONTACTS,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
    }

    public MainActivity() {
        // The spinner position indexes this list directly, so entry order is what onItemSelected
        // maps back to an audio source. VOICE_PERFORMANCE only exists from Q, which is why the
        // older list has three entries.
        sources = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Lists.newArrayList(
                Pair.of("Default", MediaRecorder.AudioSource.DEFAULT),
                Pair.of("Voice Communication", MediaRecorder.AudioSource.VOICE_COMMUNICATION),
                Pair.of("Voice Performance", MediaRecorder.AudioSource.VOICE_PERFORMANCE),
                Pair.of("Voice Recognition", MediaRecorder.AudioSource.VOICE_RECOGNITION))
                : Lists.newArrayList(
                Pair.of("Default", MediaRecorder.AudioSource.DEFAULT),
                Pair.of("Voice Communication", MediaRecorder.AudioSource.VOICE_COMMUNICATION),
                Pair.of("Voice Recognition", MediaRecorder.AudioSource.VOICE_RECOGNITION)));
    }

    /**
     * Falls back to VOICE_RECOGNITION when nothing has been stored yet.
     */
    public static int getAudioSourceNumber(final Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("SalestrailRecorder", Context.MODE_PRIVATE);
        return prefs.getInt("AUDIO_SOURCE", MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }

    public static void setAudioSourceNumber(final Context context, final int number) {
        final SharedPreferences prefs = context.getSharedPreferences("SalestrailRecorder", Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("AUDIO_SOURCE", number);
        editor.apply();
    }

    /**
     * When settings from the standalone source are present, the write is skipped. The value is
     * then read from OrganizationSettingsService and the checkbox is hidden.
     */
    public static void setWhatsAppEnabled(final Context context, final boolean enabled) {
        final boolean settingsFromStandalonePresent =
                OrganizationSettingsService.recordingSettingsFromStandalonePresent(context);
        if (!settingsFromStandalonePresent) {
            final SharedPreferences prefs = context.getSharedPreferences("SalestrailRecorder", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("WHATSAPP_ENABLED", enabled);
            editor.apply();
        }
    }

    /**
     * The value comes from organization settings when present, otherwise from the local
     * preference, which defaults to false.
     */
    public static boolean isWhatsAppEnabled(final Context context) {
        Log.d("MainActivity", "isWhatsAppEnabled()");
        final boolean settingsFromStandalonePresent =
                OrganizationSettingsService.recordingSettingsFromStandalonePresent(context);
        if (settingsFromStandalonePresent) {
            Log.d("MainActivity", "isWhatsAppEnabled() : " +
                    "Read from Salestrail: " + OrganizationSettingsService.isWhatsAppSalestrailToggleSelected(context));
            return OrganizationSettingsService.isWhatsAppSalestrailToggleSelected(context);
        } else {
            final SharedPreferences prefs = context.getSharedPreferences("SalestrailRecorder", Context.MODE_PRIVATE);
            final boolean enabled = prefs.getBoolean("WHATSAPP_ENABLED", false);
            Log.d("MainActivity", "isWhatsAppEnabled() : Read from APK: " + enabled);
            return enabled;
        }
    }

    private CheckBox enableWhatsapp;
    private Button openNotificationSettings;
    private TextView simRecordingLabel;
    private TextView whatsappRecordingLabel;

    private TextView accessibilityEnabledTv;
    private Button accessibilityEnabledBtn;
    private TextView batteryOptimizedTv;
    private Button batteryOptimizedBtn;
    private Button apkButton;
    private Spinner spinner;

    private SettingsRefreshedReceiver settingsRefreshedReceiver;
    private boolean permissionsRequested;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationChannels.createChannel(this);
        setTitle(R.string.app_name);
        setContentView(R.layout.activity_main);
        enableWhatsapp = findViewById(R.id.enable_whatsapp_checkbox);
        enableWhatsapp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setWhatsAppEnabled(MainActivity.this, isChecked);
                // CompoundButton only notifies on an actual change, so setting the same state
                // again does not re-enter this listener.
                enableWhatsapp.setChecked(isChecked);
            }
        });
        openNotificationSettings = findViewById(R.id.open_read_notification_settings);
        openNotificationSettings.setOnClickListener(v -> {
            Intent myIntent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            myIntent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(myIntent);
        });
        simRecordingLabel = findViewById(R.id.sim_recording_label);
        whatsappRecordingLabel = findViewById(R.id.whatsapp_recording_label);
        simRecordingLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Removes the three toggle keys from the organization settings preferences.
                // Nothing here refreshes the labels, so the change shows on the next
                // handleSettings call.
                final SharedPreferences prefs =
                        MainActivity.this.getSharedPreferences("SalestrailRecorderOrgSettings",
                                Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.remove("INBUILT_TOGGLE_SELECTED");
                editor.remove("ST_TOGGLE_SELECTED");
                editor.remove("WHATSAPP_TOGGLE_SELECTED");
                editor.apply();
            }
        });
        accessibilityEnabledTv = findViewById(R.id.accessibility_enabled_text);
        accessibilityEnabledBtn = findViewById(R.id.accessibility_enabled_button);
        accessibilityEnabledBtn.setOnClickListener(v -> {
            Intent myIntent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
            myIntent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(myIntent);
        });
        batteryOptimizedTv = findViewById(R.id.battery_optimized_text);
        batteryOptimizedBtn = findViewById(R.id.battery_optimized_button);
        batteryOptimizedBtn.setOnClickListener(v -> {
            Intent myIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            myIntent.setFlags(FLAG_ACTIVITY_NEW_TASK);
            myIntent.setData(Uri.parse("package:" + getPackageName()));
            this.startActivity(myIntent);
        });
        apkButton = findViewById(R.id.download_apk_button);
        apkButton.setOnClickListener(v -> {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apk-download.example/apk"));
            this.startActivity(myIntent);
        });

        spinner = findViewById(R.id.spinner);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                sources.stream().map(p -> p.getLeft()).collect(Collectors.toList()).toArray(new String[0]));
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);
        final int sourceNumber = getAudioSourceNumber(this);
        // Start on the last entry, which is Voice Recognition in both lists and so matches the
        // stored default. A stored number missing from the current list, such as Voice Performance
        // below Q, falls back to it.
        int toSelect = sources.size() - 1;
        for (int i = 0; i < sources.size(); i++) {
            final Pair<String, Integer> pair = sources.get(i);
            if (Integer.valueOf(sourceNumber).equals(pair.getRight())) {
                toSelect = i;
                break;
            }
        }
        // Selecting triggers onItemSelected, which writes the chosen entry back to preferences. A
        // stored source absent from the list is therefore replaced by Voice Recognition on the
        // first open.
        spinner.setSelection(toSelect);

        settingsRefreshedReceiver = new SettingsRefreshedReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(settingsRefreshedReceiver,
                new IntentFilter(SettingsRefreshedReceiver.SETTINGS_REFRESHED_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Unregister before clear() so no broadcast can arrive after the receiver drops its
        // activity reference.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(settingsRefreshedReceiver);
        settingsRefreshedReceiver.clear();
        super.onDestroy();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        final Pair<String, Integer> pair = sources.get(position);
        Log.i("MainActivity", "Selected source " + pair.getLeft());
        setAudioSourceNumber(this, pair.getRight());
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
        Log.i("MainActivity", "Selected no source");
        // Uses the same fallback source as getAudioSourceNumber, so "nothing selected" and "never
        // set" behave alike.
        setAudioSourceNumber(this, MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }

    @Override
    protected void onStop() {
        super.onStop();
        permissionsRequested = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        boolean accessibilityServiceEnabled = StandaloneCallUtil.isAccessibilityServiceEnabled(this);
        final String accessibilityText = accessibilityServiceEnabled ? "Accessibility Service Enabled" : "Accessibility Service Disabled";
        accessibilityEnabledTv.setText(accessibilityText);
        boolean batteryUnrestricted = isBatteryUnrestricted();
        final String batteryUnrestrictedText = batteryUnrestricted ? "Battery unrestricted" : "Battery optimizations in use";
        batteryOptimizedTv.setText(batteryUnrestrictedText);
        if (batteryUnrestricted) {
            // INVISIBLE keeps the space in the layout, so the views below do not shift.
            batteryOptimizedTv.setVisibility(View.INVISIBLE);
            batteryOptimizedBtn.setVisibility(View.INVISIBLE);
        } else {
            batteryOptimizedTv.setVisibility(View.VISIBLE);
            batteryOptimizedBtn.setVisibility(View.VISIBLE);
        }
        boolean hasRecordingPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        // From 34 recording also needs the microphone foreground service permission, so both must
        // be granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            hasRecordingPermission = hasRecordingPermission && (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.FOREGROUND_SERVICE_MICROPHONE)
                    == PackageManager.PERMISSION_GRANTED);
        }

        // Defaults to true because the data sync foreground service permission exists only from
        // 34.
        boolean hasDataSyncFgServicePermission = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            hasDataSyncFgServicePermission = (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.FOREGROUND_SERVICE_DATA_SYNC)
                    == PackageManager.PERMISSION_GRANTED);
        }

        boolean hasCallLogPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasReadPhoneStatePermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasContactsPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED;
        // Write access is counted as granted from Q on without checking, and read access from R
        // on, so those versions never block on them.
        boolean hasWriteExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        boolean hasReadExternalStoragePermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
        // POST_NOTIFICATIONS exists only from 33; on older versions it counts as granted.
        boolean hasNotificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        if (!(hasRecordingPermission &&
                hasCallLogPermission &&
                hasReadPhoneStatePermission &&
                hasContactsPermission &&
                hasReadExternalStoragePermission &&
                hasWriteExternalStoragePermission &&
                hasNotificationPermission &&
                hasDataSyncFgServicePermission)) {
            Log.i("MainActivity", hasRecordingPermission + " true " + hasCallLogPermission + " " + hasReadPhoneStatePermission + " "
                    + hasContactsPermission + " " + hasReadExternalStoragePermission + " " + hasWriteExternalStoragePermission + " "
                    + hasNotificationPermission);
            Log.i("MainActivity", "No permissions, requesting");
            // The permission dialog pauses this activity and resumes it afterwards. onResume then
            // runs again and re-checks every permission, but asks again only after onStop, so a
            // permission denied for good does not reopen the dialog in a loop. The foreground
            // service starts only once all of them pass.
            if (!permissionsRequested) {
                permissionsRequested = true;
                ActivityCompat.requestPermissions(
                        this,
                        PERMISSIONS,
                        1
                );
            }
        } else {
            new StartStandaloneForegroundService(this).executeAsync();
        }
        // Runs on every resume, so labels and visibility follow any settings change made while the
        // activity was in the background.
        handleSettings();
        // Both intents go to the main app's settings service. One asks it to fetch settings, the
        // other passes the permission state gathered above in a Bundle under
        // "RECORDER_PERMISSIONS". This is skipped entirely when the main app is not installed.
        if (mainAppInstalled(this)) {
            Intent startSettingsIntent = new Intent();
            startSettingsIntent.setClassName(MAIN_APP_PACKAGE,
                    "com.fennotra.react.android.standalone.StandaloneSalestrailRecorderSettingsService");
            startSettingsIntent.setAction("com.fennotra.react.android.standalone.fetchsettings");
            startService(startSettingsIntent);

            final Intent saveRecorderPermIntent = new Intent();
            saveRecorderPermIntent.setClassName(MAIN_APP_PACKAGE,
                    "com.fennotra.react.android.standalone.StandaloneSalestrailRecorderSettingsService");
            saveRecorderPermIntent.setAction("com.fennotra.react.android.standalone.recordersettings");
            // When WhatsApp recording is off, notification access is irrelevant, so it is reported
            // as true rather than as missing.
            boolean readNotificationsEnabled = isWhatsAppEnabled(this) ? canReadNotifications(this) : true;
            final Bundle recorderPermProps = new Bundle();
            recorderPermProps.putBoolean("accessibilityServiceEnabled", accessibilityServiceEnabled);
            recorderPermProps.putBoolean("hasRecordingPermission", hasRecordingPermission);
            recorderPermProps.putBoolean("hasDataSyncFgServicePermission", hasDataSyncFgServicePermission);
            recorderPermProps.putBoolean("hasCallLogPermission", hasCallLogPermission);
            recorderPermProps.putBoolean("hasReadPhoneStatePermission", hasReadPhoneStatePermission);
            recorderPermProps.putBoolean("hasContactsPermission", hasContactsPermission);
            recorderPermProps.putBoolean("hasWriteExternalStoragePermission", hasWriteExternalStoragePermission);
            recorderPermProps.putBoolean("hasReadExternalStoragePermission", hasReadExternalStoragePermission);
            recorderPermProps.putBoolean("hasNotificationPermission", hasNotificationPermission);
            recorderPermProps.putBoolean("readNotificationsEnabled", readNotificationsEnabled);
            recorderPermProps.putBoolean("batteryUnrestricted", batteryUnrestricted);
            saveRecorderPermIntent.putExtra("RECORDER_PERMISSIONS", recorderPermProps);
            startService(saveRecorderPermIntent);
        }
    }

    /**
     * A missing service or any exception counts as restricted, which keeps the settings button
     * visible.
     */
    private boolean isBatteryUnrestricted() {
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                return pm.isIgnoringBatteryOptimizations(getPackageName());
            }
        } catch (Exception e) {}
        return false;
    }

    /**
     * Below 33 the int flags overload is used; from 33 the PackageInfoFlags overload is used. A
     * package that is not found throws, which is logged and returns false.
     */
    public static boolean mainAppInstalled(Context ctx) {
        final PackageManager packageManager = ctx.getPackageManager();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return packageManager.getPackageInfo(MAIN_APP_PACKAGE, 0) != null;
            } else {
                packageManager.getPackageInfo(MAIN_APP_PACKAGE, PackageManager.PackageInfoFlags.of(0));
                return true;
            }
        } catch (Exception e) {
            Log.e("MainActivity", e.getMessage(), e);
            return false;
        }
    }

    private void handleSettings() {
        final boolean isWhatsAppEnabled = isWhatsAppEnabled(this);
        enableWhatsapp.setChecked(isWhatsAppEnabled);
        final boolean settingsFromStandalonePresent =
                OrganizationSettingsService.recordingSettingsFromStandalonePresent(this);
        // With organization settings, the checkbox is replaced by read-only labels. Salestrail
        // recording takes precedence over the inbuilt option when both are selected.
        if (settingsFromStandalonePresent) {
            enableWhatsapp.setVisibility(View.GONE);
            simRecordingLabel.setVisibility(View.VISIBLE);
            if (OrganizationSettingsService.isSalestrailToggleSelected(this)) {
                simRecordingLabel.setText(R.string.sim_recording_enabled);
            } else if (OrganizationSettingsService.isInbuiltToggleSelected(this)) {
                simRecordingLabel.setText(R.string.sim_recording_using_inbuilt);
            } else {
                simRecordingLabel.setText(R.string.sim_recording_disabled);
            }
            whatsappRecordingLabel.setVisibility(View.VISIBLE);
            if (OrganizationSettingsService.isWhatsAppSalestrailToggleSelected(this)) {
                whatsappRecordingLabel.setText(R.string.whatsapp_recording_enabled);
            } else {
                whatsappRecordingLabel.setText(R.string.whatsapp_recording_disabled);
            }
        } else {
            enableWhatsapp.setVisibility(View.VISIBLE);
            simRecordingLabel.setVisibility(View.GONE);
            whatsappRecordingLabel.setVisibility(View.GONE);
        }
        // The notification access button is shown only when WhatsApp recording is on and this
        // package is not yet an enabled listener.
        if (isWhatsAppEnabled) {
            boolean openNotificationSettingsEnabled = !canReadNotifications(this);
            openNotificationSettings.setVisibility(openNotificationSettingsEnabled ? View.VISIBLE : View.GONE);
        } else {
            openNotificationSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Package names are compared ignoring case; an empty set returns false.
     */
    private static boolean canReadNotifications(final Context ctx) {
        String pkgName = ctx.getPackageName();
        final Set<String> names = NotificationManagerCompat.getEnabledListenerPackages(ctx);
        if (!names.isEmpty()) {
            for (final String name : names) {
                if (name.equalsIgnoreCase(pkgName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds the activity only until clear(), so a late broadcast cannot reach a destroyed
     * activity.
     */
    private static final class SettingsRefreshedReceiver extends BroadcastReceiver {
        static final String SETTINGS_REFRESHED_ACTION = "MainActivity.SETTINGS_REFRESHED";
        private MainActivity main;

        SettingsRefreshedReceiver(@NonNull final MainActivity main) {
            this.main = main;
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // A null intent, a cleared activity or a different action is ignored.
            if (intent != null && main != null && SETTINGS_REFRESHED_ACTION.equals(intent.getAction())) {
                main.handleSettings();
            }
        }

        void clear() {
            this.main = null;
        }
    }
}
