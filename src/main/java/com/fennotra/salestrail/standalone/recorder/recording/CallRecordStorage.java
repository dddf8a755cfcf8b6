/*
 * Creates timestamped recording files in the app's recording directory, deletes them, and after a
 * call renames a file with the normalized phone number and copies it into the shared MediaStore
 * audio collection. getRecordingFile yields the empty file a recorder writes to, and rename is the
 * step that exposes it in shared storage. rename returns true only when both the file rename and
 * the copy succeed.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import com.google.common.io.Files;
import com.fennotra.salestrail.standalone.recorder.StandaloneCallUtil;
import com.fennotra.salestrail.standalone.recorder.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CallRecordStorage {

    private static final String LOG_TAG = CallRecordStorage.class.getSimpleName();

    /**
     * Returns null when the context or directory is missing or the file cannot be created. The
     * name is local time to the second plus the extension, so two recordings started in the same
     * second get the same name and the older file is deleted and recreated empty.
     */
    public static File getRecordingFile(Context context, String extension) {
        if (context == null) return null;

        Log.d(LOG_TAG, "Recording Manufacturer: " + Build.MANUFACTURER);
        Log.d(LOG_TAG, "Recording Model: " + Build.MODEL);

        File path = StandaloneCallUtil.getDirectoryForRecording(context);
        if (path == null) return null;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String time = sdf.format(new Date());

        File file = new File(path + File.separator + time + extension);
        file.setLastModified(System.currentTimeMillis());

        if (file.exists()) {
            file.delete();
        }

        boolean isFileCreated = false;
        try {
            isFileCreated = file.createNewFile();
        } catch (IOException e) {
            Log.d(LOG_TAG, "Couldn't create file: " + file.getAbsolutePath());
            return null;
        }
        if (!isFileCreated) {
            return null;
        }

        Log.d(LOG_TAG, "Recording File: " + file.getAbsolutePath());
        return file;
    }

    /**
     * Returns false for null, for a failed delete, or after logging an exception.
     */
    public static boolean delete(File file) {
        if (file == null) return false;
        try {
            return file.delete();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        return false;
    }

    /**
     * The number is normalized and prefixed to the old name. Example: number "12-34" and file
     * "T.m4a" give the file "1234_T.m4a" and the MediaStore display name "salestrail_1234_T.m4a".
     * Returns false without touching MediaStore when the number is empty or the rename fails.
     */
    public static boolean rename(File oldFile, String newName, Context context) {

        if (oldFile == null || !StringUtils.hasText(newName)) {
            return false;
        }

        Log.d(LOG_TAG, "=== Number = " + newName);

        newName = PhoneNumberUtils.normalizeNumber(newName);

        Log.d(LOG_TAG, "Normalized Call: " + newName);

        newName += "_" + oldFile.getName();

        String newPath = oldFile.getParent() + File.separator + newName;

        Log.d(LOG_TAG, "Recording Renamed: " + newPath);

        File newFile = new File(newPath);

        boolean success = oldFile.renameTo(newFile);

        Log.d(LOG_TAG, "Recording Renamed - success: " + success);

        if (!success)
            return false;

        ContentResolver resolver = context.getContentResolver();

        Uri collection;
        // Before Android 10 the generic external audio URI is used; from Android 10 on, the
        // primary external volume's audio collection.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        } else {
            collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "salestrail_" + newName);

        // IS_PENDING keeps the new entry hidden from other apps until the copy below finishes and
        // it is cleared.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Audio.Media.IS_PENDING, true);
        }

        Uri destination = resolver.insert(collection, values);

        Log.i(LOG_TAG, "Stored recording to audio store: " + destination);

        // copy recording to audio store
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(destination, "w", null)) {
            try (FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor())) {
                Files.copy(newFile, out);
                out.flush();
                Log.i(LOG_TAG, "Recording copied to shared storage");
            } catch (Exception e) {
                Log.e(LOG_TAG, "Couldn't copy recording contents", e);
                return false;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Couldn't copy recording contents, pfd", e);
            return false;
        }

        // From Android 10 on, this update clears IS_PENDING and makes the entry visible; before
        // that it only rewrites the display name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, "salestrail_" + newName);
            values.put(MediaStore.Audio.Media.IS_PENDING, false);

            resolver.update(destination, values, null, null);
        } else {
            values.clear();
            values.put(MediaStore.Audio.Media.DISPLAY_NAME, "salestrail_" + newName);

            resolver.update(destination, values, null, null);
        }

        return true;
    }

}
