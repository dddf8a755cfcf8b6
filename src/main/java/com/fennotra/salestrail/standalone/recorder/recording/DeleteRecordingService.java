/*
 * Deletes a content entry on the IntentService worker thread when started with the delete action
 * and a URI string extra. Intents with other actions are ignored, and delete failures are logged,
 * not thrown.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

public class DeleteRecordingService extends IntentService {
    private static final String ACTION_DELETE = "com.fennotra.salestrail.standalone.recorder.recording.action.DELETE";

    private static final String EXTRA_URI = "com.fennotra.salestrail.standalone.recorder.recording.extra.URI";

    /**
     * IntentService handles intents one at a time on a single worker thread and stops itself when
     * none are left.
     */
    public DeleteRecordingService() {
        super("DeleteRecordingService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_DELETE.equals(action)) {
                final String objectUri = intent.getStringExtra(EXTRA_URI);
                handleActionDelete(objectUri);
            }
        }
    }

    /**
     * On Android 11 and later the Bundle-based delete overload is used, earlier the
     * selection-based one, both with no filter; a null or malformed URI ends in the catch.
     */
    private void handleActionDelete(String objectUri) {
        ContentResolver resolver=getContentResolver();

        try {
            Uri destination=Uri.parse(objectUri);

            Log.i("DeleteRecordingService", "Deleting " + destination);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                resolver.delete(destination, null);
            }
            else {
                resolver.delete(destination, null, null);
            }
        }
        catch (Exception e) {
            Log.e("DeleteRecordingService", "Unable to delete recording", e);
        }
    }
}
