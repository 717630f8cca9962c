/*
 * Checks that tapping a row opens the matching viewer with the file's path in the path extra, and
 * that the photo viewer loads the image. It also checks that the video viewer binds and prepares
 * its player, stays prepared across pause and resume, and after being recreated resumes near the
 * position it had.
 */
package com.obrovel.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.google.android.exoplayer2.Player;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ViewerTest extends AppTest {

    /**
     * Returns the launch intent so the test can build the viewer from it, as Android would.
     */
    Intent open(MainActivity main, String name, Class<?> viewer) {
        row(main, name).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(viewer.getName(), intent.getComponent().getClassName());
        assertEquals(new File(statuses, name).getPath(), intent.getStringExtra("path"));
        return intent;
    }

    @Test
    public void imageRowOpensTheZoomableViewer() throws Exception {
        Intent intent = open(startMain(), IMAGE, PhotoActivity.class);
        PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
        assertTrue(((SubsamplingScaleImageView) photo.findViewById(R.id.img)).hasImage());
    }

    @Test
    public void videoRowPlaysAndSeeksBackToThePausedPosition() throws Exception {
        Intent intent = open(startMain(), VIDEO, VideoActivity.class);
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class, intent).setup();
        VideoActivity video = controller.get();
        // The view must show this activity's own player.
        assertSame(video.exoPlayer, video.exoPlayerView.getPlayer());
        // A state other than idle means the player was given media and prepared.
        assertNotEquals(Player.STATE_IDLE, video.exoPlayer.getPlaybackState());
        // Pausing and resuming must leave the player prepared.
        controller.pause().resume();
        assertNotEquals(Player.STATE_IDLE, video.exoPlayer.getPlaybackState());

        video.exoPlayer.seekTo(1500);
        // Recreating the activity stores the position under TIME in the default preferences.
        controller.recreate();
        assertEquals(1500, PreferenceManager.getDefaultSharedPreferences(video).getLong("TIME", 0));
        long position = controller.get().exoPlayer.getCurrentPosition();
        // The new player must start at 1500 ms or a little past it. The upper bound of 2000 allows
        // up to 500 ms of playback in between.
        assertTrue("at " + position, position >= 1500 && position < 2000);
    }
}
