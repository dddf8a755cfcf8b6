package com.fennotra.salestrail.standalone.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.fennotra.salestrail.standalone.recorder.recording.CallAccessibilityService;

import java.io.File;

public final class StandaloneCallUtil {

    private StandaloneCallUtil() {

    }

    /**
     * True when this app's CallAccessibilityService is among the enabled accessibility services
     * of the device settings.
     */
    public static boolean isAccessibilityServiceEnabled(final Context context) {
        final ComponentName service = new ComponentName(context, CallAccessibilityService.class);
        final String enabled = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabled == null) {
            return false;
        }
        final TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(':');
        splitter.setString(enabled);
        for (final String name : splitter) {
            if (service.equals(ComponentName.unflattenFromString(name))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The recordings directory in the app's own storage, created when missing. Null when it
     * cannot be had.
     */
    public static File getDirectoryForRecording(final Context context) {
        final File directory = new File(context.getFilesDir(), "recordings");
        return directory.isDirectory() || directory.mkdirs() ? directory : null;
    }
}
