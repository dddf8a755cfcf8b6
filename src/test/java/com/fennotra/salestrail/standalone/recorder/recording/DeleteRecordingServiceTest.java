package com.fennotra.salestrail.standalone.recorder.recording;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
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
        final TestMediaStore mediaStore = TestMediaStore.install();
        final Uri entry = RuntimeEnvironment.getApplication().getContentResolver().insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), new ContentValues());

        Robolectric.buildIntentService(DeleteRecordingService.class,
                new Intent("com.fennotra.salestrail.standalone.recorder.recording.action.DELETE")
                        .putExtra("com.fennotra.salestrail.standalone.recorder.recording.extra.URI", entry.toString()))
                .create().handleIntent();
        assertEquals(0, mediaStore.rows.size());
    }
}
