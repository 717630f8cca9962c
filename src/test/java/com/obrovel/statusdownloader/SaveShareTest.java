/*
 * Tests saving and sharing from the list rows and from the photo and video viewers. ShadowScanner
 * replaces MediaScannerConnection.scanFile, so no real scan runs. It keeps the listener, and
 * assertSharedVideo later calls that listener with a media Uri, as the scanner would.
 * assertSavedTwice covers the whole save cycle: a first save, the stored record, and the question
 * that guards a repeat save.
 */
package com.obrovel.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The shadow applies to every test in this class.
 */
@Config(shadows = SaveShareTest.ShadowScanner.class)
public class SaveShareTest extends AppTest {

    /** The media scanner: keeps the app's callback, which a test answers as the scanner would. */
    @Implements(MediaScannerConnection.class)
    public static class ShadowScanner {
        /**
         * This is static, so it holds the listener from the latest scanFile call.
         */
        static MediaScannerConnection.OnScanCompletedListener callback;

        @Implementation
        protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
                MediaScannerConnection.OnScanCompletedListener listener) {
            // Only the listener is kept; the paths and MIME types are dropped, and nothing here
            // calls the listener.
            callback = listener;
        }
    }

    private <T extends Activity> T viewer(Class<T> viewer, String name) throws Exception {
        // Builds the same path extra that a row click sends, as ViewerTest checks.
        Intent intent = new Intent().putExtra("path", new File(statuses, name).getPath());
        // setup runs create, start and resume, so the viewer's buttons are ready to click.
        return Robolectric.buildActivity(viewer, intent).setup().get();
    }

    /** Saves once, then again after the question, and checks the copy and the record. */
    private void assertSavedTwice(View download, String name, String done, String question) throws Exception {
        download.performClick();
        // The folder must hold exactly this one copy after the first click.
        File[] saved = MainActivity.rootDownloadDir.listFiles();
        assertEquals(1, saved.length);
        // The copy keeps the source extension, so a .mp4 source must give a .mp4 copy. The name is
        // passed as the message so that a mismatch shows it.
        assertTrue(saved[0].getName(), saved[0].getName().matches("Status_\\d{8}_\\d{6}\\." + FilenameUtils.getExtension(name)));
        // The copy must match the source byte for byte.
        assertTrue(FileUtils.contentEquals(new File(statuses, name), saved[0]));
        // History is keyed by the source name, which is what makes the second click ask first.
        assertTrue(MainActivity.dbHelper.checkDownloadOldName(name));
        assertEquals(done, ShadowToast.getTextOfLatestToast());

        download.performClick();
        // The second click must show a dialog instead of saving, with the question as its title.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(question, ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // Confirming saves again. Idling runs any work posted to the main thread before the toasts
        // are counted.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Two toasts in total: one for the first save and one for the confirmed second save.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    @Test
    public void rowSavesACopyAndAsksBeforeSavingItAgain() throws Exception {
        MainActivity main = startMain();
        // Each screen has its own wording; a row uses the generic Item texts.
        assertSavedTwice(row(main, IMAGE).itemView.findViewById(R.id.download), IMAGE, "Item Downloaded", "Item Already Downloaded");
    }

    @Test
    public void photoViewerSavesACopyAndAsksBeforeSavingItAgain() throws Exception {
        startMain();
        assertSavedTwice(viewer(PhotoActivity.class, IMAGE).findViewById(R.id.download), IMAGE, "Photo Downloaded", "Image Already Downloaded");
    }

    @Test
    public void videoViewerSavesACopyAndAsksBeforeSavingItAgain() throws Exception {
        startMain();
        assertSavedTwice(viewer(VideoActivity.class, VIDEO).findViewById(R.id.download), VIDEO, "Video Downloaded", "Video Already Downloaded");
    }

    private static void assertSharedImage(Activity from) {
        Intent shared = chosen(from);
        assertEquals("image/jpeg", shared.getType());
        Uri uri = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The image goes out as a content Uri from the app's FileProvider, with the status path
        // under its external root.
        assertEquals("content://com.obrovel.statusdownloader.provider/external/WhatsApp/Media/.Statuses/" + IMAGE, uri.toString());
    }

    @Test
    public void imagesAreSharedThroughTheFileProvider() throws Exception {
        MainActivity main = startMain();
        row(main, IMAGE).itemView.findViewById(R.id.share).performClick();
        assertSharedImage(main);

        PhotoActivity photo = viewer(PhotoActivity.class, IMAGE);
        photo.findViewById(R.id.share).performClick();
        assertSharedImage(photo);
    }

    private static void assertSharedVideo(Activity from, File video) {
        // The chooser is read only after the scan callback fires, and the shared stream must be
        // the Uri passed to that callback.
        Uri media = Uri.parse("content://media/external/video/media/7");
        ShadowScanner.callback.onScanCompleted(video.getPath(), media);
        Intent shared = chosen(from);
        assertEquals("video/*", shared.getType());
        assertEquals(media, shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void videosAreSharedOnceTheScannerHasThem() throws Exception {
        MainActivity main = startMain();
        row(main, VIDEO).itemView.findViewById(R.id.share).performClick();
        assertSharedVideo(main, new File(statuses, VIDEO));

        VideoActivity video = viewer(VideoActivity.class, VIDEO);
        // The viewer's share makes a new scanFile call, which replaces the listener kept from the
        // row's share.
        video.findViewById(R.id.share).performClick();
        assertSharedVideo(video, new File(statuses, VIDEO));
    }
}
