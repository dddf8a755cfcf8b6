/*
 * Checks that DeleteRecordingService, given its delete action and a MediaStore URI as a string
 * extra, removes that entry. The test inserts the audio entry itself, runs the service
 * synchronously through handleIntent, then queries the same URI and expects no rows.
 */
package com.fennotra.salestrail.standalone.recorder.recording;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecordingServiceTest {

    @Test
    public void deleteActionRemovesTheMediaStoreEntry() {
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, "salestrail_5550100_call.m4a");
        // The returned URI names the new row, and its string form is the extra the service parses.
        final Uri entry = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);

        Robolectric.buildIntentService(DeleteRecordingService.class,
                new Intent("com.fennotra.salestrail.standalone.recorder.recording.action.DELETE")
                        .putExtra("com.fennotra.salestrail.standalone.recorder.recording.extra.URI", entry.toString()))
                .create().handleIntent();
        // An empty cursor, not a null one, is expected once the row is gone.
        try (Cursor cursor = resolver.query(entry, null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }
}
