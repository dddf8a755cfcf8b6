package com.fennotra.salestrail.standalone.recorder.recording;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import com.fennotra.salestrail.standalone.recorder.MainActivity;

import java.io.File;

/**
 * Records one call as MPEG-4/AAC from the audio source chosen on the main screen.
 */
public class CallMediaRecorder {

    private static final String LOG_TAG = CallMediaRecorder.class.getSimpleName();
    private MediaRecorder mediaRecorder;
    private File file;

    /**
     * Throws when recording is not allowed, when there is no file, or when the MediaRecorder
     * fails to start; the file is then deleted.
     */
    public void startRecording(final Context context) throws CallRecordException {
        if (!OrganizationSettingsService.isAllowRecording(context)) {
            throw new CallRecordException("Recording is not allowed");
        }
        file = CallRecordStorage.getRecordingFile(context, ".m4a");
        if (file == null) {
            throw new CallRecordException("No file to record to");
        }
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MainActivity.getAudioSourceNumber(context));
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            mediaRecorder.release();
            mediaRecorder = null;
            CallRecordStorage.delete(file);
            throw new CallRecordException("Unable to start recording: " + e.getMessage());
        }
    }

    public boolean isRecording() {
        return mediaRecorder != null;
    }

    /**
     * Names the file after the number and copies it into MediaStore.
     */
    public void stopRecording(final Context context, final String number) {
        if (mediaRecorder == null) {
            return;
        }
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        CallRecordStorage.rename(file, number, context);
    }
}
