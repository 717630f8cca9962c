/*
 * Plays one local video file with ExoPlayer and offers to share or download it. The path arrives
 * as the "path" extra, and onCreate builds a progressive media source over a file data source,
 * prepares the player and starts playback. onPause stops the player and saves its position under
 * the "TIME" preference, and a re-created activity seeks back to that position minus six seconds.
 * Download copies the file into MainActivity.rootDownloadDir and records it in
 * MainActivity.dbHelper. Share goes through the media scanner so that the chooser gets a content
 * URI.
 */
package com.obrovel.statusdownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.FileDataSource;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

    private File currentFile;

    PlayerView exoPlayerView;
    SimpleExoPlayer exoPlayer;
    FileDataSource fileDataSource;

    /**
     * Default shared preferences, of which this class uses only the "TIME" key: the last playback
     * position in milliseconds.
     */
    SharedPreferences preferences;
    /**
     * The editor is taken once here and reused for every save in onPause.
     */
    SharedPreferences.Editor editor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        editor = preferences.edit();

        getSupportActionBar().hide();

        // The activity needs a "path" string extra that points at a playable local file.
        String path = getIntent().getExtras().getString("path");

        currentFile = new File(path);

        // Uri.fromFile gives a file: URI, which FileDataSource can read directly.
        Uri uri = Uri.fromFile(currentFile);

        exoPlayerView = findViewById(R.id.exo_player_view);
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);

        // The adaptive track selector and the bandwidth meter are passed to the builder, although
        // the only media source is a local file.
        exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).setBandwidthMeter(bandwidthMeter).build();

        try {

            // The source is opened here for its URI and closed again below, before the player opens
            // it. The factory below returns this same instance on every call.
            fileDataSource = new FileDataSource();
            fileDataSource.open(new DataSpec(uri));

            DataSource.Factory dataSourceFactory = new DataSource.Factory() {
                @Override
                public DataSource createDataSource() {
                    return fileDataSource;
                }
            };
            MediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory,
                    new DefaultExtractorsFactory())
                    .createMediaSource(fileDataSource.getUri());
            fileDataSource.close();

            // prepare starts loading the source, and setPlayWhenReady(true) makes playback begin
            // as soon as enough is buffered.
            exoPlayer.prepare(videoSource);
            exoPlayerView.setPlayer(exoPlayer);
            exoPlayer.setPlayWhenReady(true);

            // Saved state is present only when the activity is re-created, so only then is the
            // stored position reused. A fresh launch starts at zero.
            if (savedInstanceState != null) {

                long time = preferences.getLong("TIME", 0);

                // Resume backs up six seconds when it can: a stored 15000 ms seeks to 9000, while
                // 4000 ms seeks to 4000 rather than going below zero.
                if (time > 6000) {
                    exoPlayer.seekTo(time - 6000);
                } else {
                    exoPlayer.seekTo(time);
                }
            }

        } catch (Exception e) {
            // Any failure while opening, preparing or seeking shows only this toast. The buttons
            // are still wired below, so download and share stay usable.
            Toast.makeText(this, "Video Cannot Be Played", Toast.LENGTH_SHORT).show();
        }

        TextView download = findViewById(R.id.download);
        TextView share = findViewById(R.id.share);

        download.setOnClickListener(this);
        share.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.download:

                // The lookup uses the file's own name, which is the old name that saveDownload
                // stores.
                boolean isAvailable = MainActivity.dbHelper.checkDownloadOldName(currentFile.getName());

                if (!isAvailable) {
                    downloadCurrentFile();
                } else {

                    // A repeat download is confirmed through a dialog. Only "Download" copies
                    // again; Cancel does nothing.
                    AlertDialog.Builder ad = new AlertDialog.Builder(this);
                    ad.setTitle("Video Already Downloaded")
                            .setMessage("Do you want to download it again?")
                            .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    downloadCurrentFile();
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                }

                break;

            case R.id.share:
                shareCurrentFile();
                break;
        }
    }

    private void shareCurrentFile() {

        // The share intent is built in the scan callback because its stream URI is the content URI
        // that the scanner returns for this path.
        MediaScannerConnection.scanFile(this, new String[]{currentFile.getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("video/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        startActivity(Intent.createChooser(share, "Share Using ..."));
                    }
                });

        // This toast shows as soon as the scan is requested, before the chooser appears.
        Toast.makeText(VideoActivity.this, "Sharing Video", Toast.LENGTH_SHORT).show();

    }

    /**
     * Makes the same copy, scan and record steps as PhotoActivity. A source "v.mp4" becomes
     * Status_<stamp>.mp4, or Status_<stamp>_1.mp4 if that name is already taken.
     */
    private void downloadCurrentFile() {

        String oldFileName = currentFile.getName();

        String fileExtension = FilenameUtils.getExtension(currentFile.getName());

        if (!MainActivity.rootDownloadDir.exists()) {
            MainActivity.rootDownloadDir.mkdirs();
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String newFileName = "Status_" + timeStamp + "." + fileExtension;
        File destFile = new File(MainActivity.rootDownloadDir, newFileName);
        // A name already taken, as by a save within the same second, gets a counter instead.
        for (int i = 1; destFile.exists(); i++) {
            newFileName = "Status_" + timeStamp + "_" + i + "." + fileExtension;
            destFile = new File(MainActivity.rootDownloadDir, newFileName);
        }

        try {

            // The source stays in place; only a copy lands in the download folder.
            FileUtils.copyFile(currentFile, destFile);

            MediaScannerConnection.scanFile(VideoActivity.this, new String[]{destFile.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            // The name pair is recorded only after the copy returns. A failed copy leaves no
            // record, so the next tap will not ask for confirmation.
            MainActivity.dbHelper.saveDownload(oldFileName, newFileName);

            Toast.makeText(this, "Video Downloaded", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Download Failed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The player is released when the activity finishes itself or is destroyed. onPause only stops
     * playback, and onResume prepares it again.
     */
    @Override
    public void finish() {
        super.finish();

        exoPlayer.stop();
        exoPlayer.release();
    }

    @Override
    protected void onPause() {
        super.onPause();

        exoPlayer.stop();
        // The position is read after stop and stored in milliseconds. apply writes it without
        // blocking the pause.
        editor.putLong("TIME", exoPlayer.getCurrentPosition());
        editor.apply();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // prepare() with no argument reuses the media source set in onCreate.
        exoPlayer.prepare();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        exoPlayer.release();
    }
}
