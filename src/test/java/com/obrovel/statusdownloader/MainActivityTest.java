/*
 * Runs MainActivity under Robolectric and checks three things: the media list with its sizes and
 * thumbnail files, the text list with its copy and share actions, and that DBHelper's history
 * outlasts closing and reopening the helper.
 */
package com.obrovel.statusdownloader;

import static android.media.MediaMetadataRetriever.METADATA_KEY_DURATION;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT;
import static android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

public class MainActivityTest extends AppTest {

    @Test
    public void listsTheImagesAndVideosWithSizeAndThumbnail() throws Exception {
        // The device's decoder gives the video's middle frame.
        String video = new File(statuses, VIDEO).getAbsolutePath();
        // Robolectric's retriever has no decoder, so the size, duration and a frame are registered
        // before the activity asks for a thumbnail.
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, METADATA_KEY_DURATION, "2000");
        // The time is in microseconds: a 2000 ms video has its middle at 2000 * 1000 / 2 =
        // 1000000. The bitmap is blank because only the file's existence is checked.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        MainActivity main = startMain();

        RecyclerView list = main.findViewById(R.id.list);
        // Expects three files in stubs/Statuses that addStatus keeps; files it skips are not
        // counted.
        assertEquals(3, list.getAdapter().getItemCount());
        // The expected strings come from Formatter.formatShortFileSize applied to each sample's
        // byte length.
        assertEquals("6.8 kB", ((TextView) row(main, IMAGE).itemView.findViewById(R.id.size)).getText().toString());
        assertEquals("21 kB", ((TextView) row(main, VIDEO).itemView.findViewById(R.id.size)).getText().toString());
        // Thumbnails are named after the status plus .jpg inside rootDir.
        assertTrue(new File(MainActivity.rootDir, IMAGE + ".jpg").length() > 0);
        assertTrue(new File(MainActivity.rootDir, VIDEO + ".jpg").length() > 0);
    }

    @Test
    public void textStatusesAreCopiedAndShared() throws Exception {
        MainActivity main = startMain();
        // show_text is expected to put the text adapter on the list; idling lets the new rows be
        // laid out before they are read.
        main.findViewById(R.id.show_text).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String[] texts = main.getResources().getStringArray(R.array.text_statuses);
        RecyclerView list = main.findViewById(R.id.list);
        // There is one row per text_statuses entry, in array order.
        assertEquals(texts.length, list.getAdapter().getItemCount());
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(texts[0], ((TextView) first.findViewById(R.id.txt)).getText().toString());

        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        first.findViewById(R.id.copy).performClick();
        assertEquals(texts[0], clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Tapping the whole second row must also copy its text, replacing the clip set by the copy
        // button.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(texts[1], clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        first.findViewById(R.id.share).performClick();
        // The share goes through a chooser, so the type and text are read from the intent inside
        // it.
        Intent shared = chosen(main);
        assertEquals("text/plain", shared.getType());
        assertEquals(texts[0], shared.getStringExtra(Intent.EXTRA_TEXT));

        main.findViewById(R.id.show_media).performClick();
        // The list object is the same one, so this confirms that show_media swapped the media
        // adapter back in.
        assertTrue(list.getAdapter() instanceof OfflineAdapter);
    }

    @Test
    public void downloadHistoryKeepsSourceNamesAcrossRestarts() {
        DBHelper db = new DBHelper(RuntimeEnvironment.getApplication());
        // The apostrophe checks that the name reaches SQL as a bound value.
        db.saveDownload("it's.jpg", "Status_20261216_120000.jpg");
        // Closing and building a new helper shows the row is stored in downloads.db, not held in
        // memory.
        db.close();

        DBHelper reopened = new DBHelper(RuntimeEnvironment.getApplication());
        assertTrue(reopened.checkDownloadOldName("it's.jpg"));
        // Only the source name is looked up, so the saved name must not match.
        assertFalse(reopened.checkDownloadOldName("Status_20261216_120000.jpg"));
    }
}
