/*
 * Runs an accessibility service that records calls and shows a floating overlay with start, stop
 * and recording-indicator controls. A nested receiver listens for phone-state broadcasts, while
 * WhatsApp events and CallAccessibilityHelper commands arrive as startService intents that
 * onStartCommand routes to the same receiver or to the start and stop methods. A phone number
 * learned during a call is kept in the shared number field, and stopRecording hands it to
 * CallMediaRecorder when the recording ends, then clears it. The overlay views exist only after
 * onServiceConnected; before that the show and hide helpers find null fields and do nothing.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import android.Manifest;
import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.fennotra.salestrail.standalone.recorder.NotificationChannels;
import com.fennotra.salestrail.standalone.recorder.R;
import com.fennotra.salestrail.standalone.recorder.StandaloneCallUtil;
import com.fennotra.salestrail.standalone.recorder.StringUtils;

public class CallAccessibilityService extends AccessibilityService {

    private static final String LOG_TAG = CallAccessibilityService.class.getSimpleName();
    // Listens for SIM call state broadcasts; WhatsApp call events are forwarded to it via onStartCommand
    private AccessibilityCallStateReceiver receiver;
    /**
     * Intent actions accepted by onStartCommand; these public ones are sent by
     * CallAccessibilityHelper.
     */
    public static final String ACCESSIBILITY_NUMBER_RECORDING = "NumberRecording";
    public static final String ACCESSIBILITY_SHOW_START_RECORDING = "ShowStartRecording";
    public static final String ACCESSIBILITY_START_RECORDING = "StartRecording";
    public static final String ACCESSIBILITY_STOP_RECORDING = "StopRecording";
    /**
     * Actions set by the static whatsApp* methods below and matched in onStartCommand.
     */
    private static final String ACTION_WHATSAPP_CALL_NUMBER_RECEIVED = "com.fennotra.standalone.recorder.ACTION_WHATSAPP_CALL_NUMBER_RECEIVED";
    private static final String ACTION_WHATSAPP_CALL_ENDED = "com.fennotra.standalone.recorder.ACTION_WHATSAPP_CALL_ENDED";
    private static final String ACTION_WHATSAPP_CALL_STARTING = "com.fennotra.standalone.recorder.ACTION_WHATSAPP_CALL_STARTING";

    /**
     * Overlay views assigned in onServiceConnected; they stay null until the service is connected.
     */
    private FrameLayout layout;
    private Button recordStartButton;
    private Button recordStopButton;
    private Button callIsRecording;
    private View parent;
    /**
     * Phone number of the current call, written by the receiver's onNumberReceived and cleared by
     * stopRecording after being passed to the recorder; null when no number is known.
     */
    private String number = null;
    /**
     * Active recorder, or null when idle; a new one is created on each start that passes the
     * already-recording check, and it is nulled after a stop.
     */
    private CallMediaRecorder recorder = null;

    public CallAccessibilityService() {
    }

    /**
     * Posts a high-priority notification whose tap opens the system accessibility settings so the
     * user can enable this service. FLAG_NO_CREATE first looks up an existing matching
     * PendingIntent, and a new one is created only when none exists. Nothing is posted without
     * POST_NOTIFICATIONS, and the fixed id 1297 makes repeated calls replace the same notification
     * instead of stacking.
     */
    public static void showAccessibilityServiceNotification(final Context context) {
        NotificationChannels.createChannel(context);

        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        int flags = PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent pendingIntent = PendingIntent.getActivity(context,0, intent, flags);
        if (pendingIntent == null) {
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        String title = "No Accessibility Service Permission";
        String body = "No Accessibility Service Permission. Toggle on/off switch in settings.";

        NotificationCompat.Action enableRecorderAction = new NotificationCompat.Action(0, title, pendingIntent);

        Notification notification = new NotificationCompat.Builder(context, NotificationChannels.getChannelId(context))
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(1297, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The receiver keeps a reference back to this service so it can set number and start or
        // stop recording.
        receiver = new AccessibilityCallStateReceiver(this);

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        // Registered here and unregistered in onDestroy; these broadcasts drive automatic
        // recording of SIM calls.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // A recording still running is stopped and saved, since nothing could stop it later.
        stopRecording();
        super.onDestroy();
        // deregister drops the receiver's back-reference before unregistering, and nulling the
        // field makes onStartCommand ignore any later intent.
        if (receiver != null) {
            receiver.deregister();
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    // Callback for emitted accessibility events
    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        Log.d(LOG_TAG, "On Accessibility Event: " + event.getAction());
    }

    // Callback for interrupts
    @Override
    public void onInterrupt() {
        Log.d(LOG_TAG, "On Accessibility Interrupt");
    }

    // Sets up the recording overlay once the service is connected
    @Override
    public void onServiceConnected() {
        Log.d(LOG_TAG, "Call Accessibility Service on Service Connected");
        // TYPE_ACCESSIBILITY_OVERLAY lets an accessibility service add a window over other apps,
        // and FLAG_NOT_FOCUSABLE keeps key input going to the app underneath.
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        FrameLayout mLayout = new FrameLayout(this);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        lp.format = PixelFormat.TRANSLUCENT;
        lp.type = WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY;
        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        // Anchored to the right edge, vertically centered, and sized to its content.
        lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        // With mLayout as root the inflated layout is attached to it and mLayout itself is
        // returned, so parent and layout end up referring to the same view.
        View view = LayoutInflater.from(this).inflate(R.layout.action_bar, mLayout);

        layout = mLayout;

        if (view != null) {
            parent = view;
            // The action_bar layout must contain these three ids; the click listeners tie the
            // overlay buttons to the same start and stop paths the intents use.
            recordStartButton = view.findViewById(R.id.recordAccessibilityStartButton);
            recordStopButton = view.findViewById(R.id.recordAccessibilityStopButton);
            callIsRecording = view.findViewById(R.id.recordAccessibilityRecording);
            recordStartButton.setOnClickListener(v -> startRecording());
            recordStopButton.setOnClickListener(v -> stopRecording());
        }

        if (windowManager != null) {
            // The overlay is added once per connection; afterwards only its visibility is switched
            // by showParents and hideStartStopButtonsAndParent.
            windowManager.addView(mLayout, lp);
        }
    }

    /**
     * Static entry points for WhatsApp call events; each starts this service with an action that
     * onStartCommand forwards to the receiver, where they reuse the SIM-call start, number and
     * stop paths.
     */
    public static void whatsAppCallStarted(Context context) {
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(ACTION_WHATSAPP_CALL_STARTING);
        Log.d(LOG_TAG, "Starting whatsapp call service");
        context.startService(intent);
    }

    public static void whatsAppNumberReceived(Context context, String number) {
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(ACTION_WHATSAPP_CALL_NUMBER_RECEIVED);
        intent.putExtra("number", number);
        Log.d(LOG_TAG, "Starting whatsapp number received service");
        context.startService(intent);
    }

    public static void whatsAppCallEnded(Context context) {
        Intent intent = new Intent(context, CallAccessibilityService.class);
        intent.setAction(ACTION_WHATSAPP_CALL_ENDED);
        Log.d(LOG_TAG, "whatsAppCallEnded()");
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int status = super.onStartCommand(intent, flags, startId);

        // Dispatches only while the receiver exists, i.e. between onCreate and onDestroy: the
        // WhatsApp events and CallAccessibilityHelper's commands.
        if (receiver != null && intent != null) {
            if (ACTION_WHATSAPP_CALL_STARTING.equals(intent.getAction())) {
                receiver.whatsappCallStarting(this);
            } else if (ACTION_WHATSAPP_CALL_NUMBER_RECEIVED.equals(intent.getAction())) {
                String number = intent.getStringExtra("number");
                receiver.whatsappCallNumberReceived(this, number);
            } else if (ACTION_WHATSAPP_CALL_ENDED.equals(intent.getAction())) {
                receiver.whatsappCallEnded(this);
            } else if (ACCESSIBILITY_NUMBER_RECORDING.equals(intent.getAction())) {
                receiver.onNumberReceived(this, intent.getStringExtra("Current"));
            } else if (ACCESSIBILITY_SHOW_START_RECORDING.equals(intent.getAction())) {
                // The start button is shown only when the organization allows manual recording;
                // otherwise this intent has no effect.
                if (OrganizationSettingsService.isAllowManualRecording(this)) {
                    showParents();
                    toggleStart(View.VISIBLE);
                }
            } else if (ACCESSIBILITY_START_RECORDING.equals(intent.getAction())) {
                startRecording();
            } else if (ACCESSIBILITY_STOP_RECORDING.equals(intent.getAction())) {
                stopRecording();
            }
        }

        return status;
    }

    /**
     * Does nothing when isInitial is false or a recording is already running, so a second start
     * for the same call, e.g. RINGING followed by OFFHOOK, leaves the current recorder untouched.
     * When starting throws, the overlay is hidden and a toast asks for a different recording
     * source.
     */
    public void seriouslyStartRecording(Boolean isInitial) {
        if (isInitial) {
            // ensure we're not already recording
            if (recorder != null && recorder.isRecording()) {
                return;
            }
            recorder = new CallMediaRecorder();

            Log.d(LOG_TAG, "SERIOUSLY START RECORDING");

            // start recording
            try {
                recorder.startRecording(getApplicationContext());
                showParents();
                toggleStart(View.GONE);
                // The start button is replaced by either the stop button or the recording
                // indicator, as chosen in toggleStop.
                toggleStop(View.VISIBLE);
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
                hideStartStopButtonsAndParent();
                Toast.makeText(getApplicationContext(), "Unable to Start Recording. Please try a different Recording Source.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shared by overlay taps, helper intents and the receiver; without RECORD_AUDIO it only shows
     * a toast.
     */
    private void startRecording() {
        if (!hasPermissions()) {
            Toast.makeText(getApplicationContext(), "Unable to Record. No Audio Permission.", Toast.LENGTH_LONG).show();
            return;
        }

        seriouslyStartRecording(true);
    }

    /**
     * Without a recorder it still clears number and hides the overlay, so it also serves as a
     * reset.
     */
    private void stopRecording() {
        Log.d(LOG_TAG, "Call Accessibility Service Received Stop Recording");
        if (recorder != null) {

            recorder.stopRecording(getApplicationContext(), number);

            try {
                // Blocks the calling thread for 500 ms after the stop; the callers in this class
                // run on the main thread (broadcasts, clicks, onStartCommand, onDestroy).
                Thread.sleep(500);
            } catch (Exception e) {
                // ignore
            }

            recorder = null;
        }
        // Cleared even when nothing was recording, so a number from one call cannot be attached to
        // the next call's recording.
        number = null;
        hideStartStopButtonsAndParent();
    }

    private boolean hasPermissions() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    private void toggleStart(int visibility) {
        if (recordStartButton != null) {
            recordStartButton.setVisibility(visibility);
        }
    }

    /**
     * Shows either the stop button or the recording indicator, never both, depending on whether
     * the organization allows stopping; when either view is missing nothing changes.
     */
    private void toggleStop(int visibility) {
        boolean isAllowed = OrganizationSettingsService.isAllowStopRecording(this);
        if (recordStopButton != null && callIsRecording != null) {
            if (isAllowed) {
                recordStopButton.setVisibility(visibility);
            } else {
                callIsRecording.setVisibility(visibility);
            }
        }
    }

    private void showParents() {
        if (parent != null) {
            parent.setVisibility(View.VISIBLE);
        }
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }
    }

    private void hideStartStopButtonsAndParent() {
        if (recordStartButton != null) {
            recordStartButton.setVisibility(View.GONE);
        }
        if (recordStopButton != null) {
            recordStopButton.setVisibility(View.GONE);
        }
        if (callIsRecording != null) {
            callIsRecording.setVisibility(View.GONE);
        }
        if (parent != null) {
            parent.setVisibility(View.GONE);
        }
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Returning false means onRebind is not called when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return false;
    }

    /**
     * Turns phone-state broadcasts and forwarded WhatsApp events into calls on the owning service:
     * numbers go into service.number, active states start recording and IDLE stops it.
     */
    private static class AccessibilityCallStateReceiver extends BroadcastReceiver {

        /**
         * Static, so the last seen phone state is shared by every receiver instance in the
         * process; it filters repeated broadcasts of the same state.
         */
        private static String lastState;
        private CallAccessibilityService service;

        AccessibilityCallStateReceiver(CallAccessibilityService service) {
            this.service = service;
        }

        void deregister() {
            // Called from the service's onDestroy before the receiver is unregistered.
            this.service = null;
        }

        void whatsappCallStarting(Context context) {
            onStartRecording(context);
        }

        void whatsappCallNumberReceived(Context context, String number) {
            onNumberReceived(context, number);
        }

        void whatsappCallEnded(Context context) {
            onStopRecording(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // null check
            if (context == null || intent == null || !StringUtils.hasText(intent.getAction())) {
                return;
            }

            // desired recorder for This Phone Calls among Standalone
            if (OrganizationSettingsService.recordingSettingsFromStandalonePresent(context) && !OrganizationSettingsService.isSalestrailToggleSelected(context)) {
                Log.d(AccessibilityCallStateReceiver.class.getSimpleName(), "Not setup for recorder for SIM calls, breaking");
                return;
            }

            if (intent.getExtras() != null) {
                String action = intent.getAction();
                String incomingNumber = intent.getStringExtra("incoming_number");
                String state = intent.getExtras().getString("state");

                // Any action other than a phone-state change returns here, so
                // ACTION_NEW_OUTGOING_CALL broadcasts lead to no action.
                if (!action.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                    return;
                }
                boolean isPhoneStateAction = action.equalsIgnoreCase(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
                // A number is taken for any non-IDLE state, so both RINGING and OFFHOOK broadcasts
                // with an incoming_number extra can set it.
                boolean isCallActive = !TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state);
                boolean isNumberReceived = StringUtils.hasText(incomingNumber);

                if (isPhoneStateAction && isCallActive && isNumberReceived) {
                    onNumberReceived(context, incomingNumber);
                }
            }

            // TelephonyManager changed
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras == null) { return; }

                String state = extras.getString(TelephonyManager.EXTRA_STATE);

                if (!StringUtils.hasText(state)) { return; }
                // Example: RINGING, RINGING, OFFHOOK, IDLE gives start, ignored, start, stop;
                // recording already begins on RINGING, and the OFFHOOK start is a no-op while the
                // recorder is still running.
                if (state.equalsIgnoreCase(lastState)) { return; }
                lastState = state;

                if (TelephonyManager.EXTRA_STATE_OFFHOOK.equalsIgnoreCase(state) || TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(state)) {
                    onStartRecording(context);
                }

                if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(state)) {
                    onStopRecording(context);
                }
            }
        }

        /**
         * Keeps the first number of a call: a different number arriving while one is held is
         * ignored, and the same number (compared case-insensitively) is simply written again. Only
         * stopRecording resets it.
         */
        private void onNumberReceived(Context context, String number) {
            // null checks
            if (context == null || !StringUtils.hasText(number)) {
                return;
            }

            // user must have given permission for Recorder app at all
            boolean isAccessibilityServiceEnabled = StandaloneCallUtil.isAccessibilityServiceEnabled(context);
            if (!isAccessibilityServiceEnabled) {
                return;
            }

            // desired recorder not setup for Standalone & break
            if (OrganizationSettingsService.recordingSettingsFromStandalonePresent(context) && !OrganizationSettingsService.isSalestrailToggleSelected(context) && !OrganizationSettingsService.isWhatsAppSalestrailToggleSelected(context)) {
                return;
            }

            // keep an already received number unless it is the same one
            boolean hasNumber = StringUtils.hasText(service.number);
            if (hasNumber && !number.equalsIgnoreCase(service.number)) {
                return;
            }

            // set number
            service.number = number;

            Log.d(AccessibilityCallStateReceiver.class.getSimpleName(), "Call Accessibility Service Received Number: " + service.number);
        }

        private void onStartRecording(Context context) {
            // require context
            if (context == null) return;

            // user must have given permission for Recorder app at all
            boolean isAccessibilityServiceEnabled = StandaloneCallUtil.isAccessibilityServiceEnabled(context);
            // When the service is not enabled the user gets the settings notification instead of a
            // recording.
            if (!isAccessibilityServiceEnabled) {
                showAccessibilityServiceNotification(context);
                return;
            }

            // desired recorder not setup for Standalone & break
            if (OrganizationSettingsService.recordingSettingsFromStandalonePresent(context) && !OrganizationSettingsService.isSalestrailToggleSelected(context) && !OrganizationSettingsService.isWhatsAppSalestrailToggleSelected(context)) {
                return;
            }

            Log.d(AccessibilityCallStateReceiver.class.getSimpleName(), "Start recording");
            service.startRecording();
        }

        /**
         * No settings checks here: any IDLE broadcast or WhatsApp call end stops a running
         * recording and clears the number.
         */
        private void onStopRecording(Context context) {
            Log.d(AccessibilityCallStateReceiver.class.getSimpleName(), "Stop recording");
            service.stopRecording();
        }
    }
}
