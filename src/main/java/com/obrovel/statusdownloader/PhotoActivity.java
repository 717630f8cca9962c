/*
 * Shows one image full screen with zooming and offers to share or download it. The image path
 * arrives as the "path" extra, the way OfflineAdapter sends it for image entries. Download copies
 * the file into MainActivity.rootDownloadDir under a timestamped name and records the old and new
 * names through MainActivity.dbHelper, asking first if the name was already recorded. Share sends
 * the file through the app's FileProvider as image/jpeg.
 */
package com.obrovel.statusdownloader;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class PhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private String path;
    private File currentFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        getSupportActionBar().hide();

        SubsamplingScaleImageView img = findViewById(R.id.img);

        // The activity needs a "path" string extra that points at a readable image file.
        path = getIntent().getExtras().getString("path");

        currentFile = new File(path);

        // The whole file is decoded into one bitmap before the zoom view receives it.
        img.setImage(ImageSource.bitmap(BitmapFactory.decodeFile(currentFile.getAbsolutePath())));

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
                    ad.setTitle("Image Already Downloaded")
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

        // The authority must match the app's declared FileProvider, and the file must lie under a
        // path it exposes, or getUriForFile throws.
        Uri uri = FileProvider.getUriForFile(this, "com.obrovel.statusdownloader.provider", currentFile);
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        startActivity(Intent.createChooser(shareIntent, "Share Using ..."));

        Toast.makeText(this, "Sharing Image", Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the same copy, scan and record steps as the adapter's download. A source "a.jpg"
     * becomes Status_<stamp>.jpg, or Status_<stamp>_1.jpg if that name already exists in the
     * download folder.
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

            // The empty callback means nothing waits on indexing before the toast.
            MediaScannerConnection.scanFile(PhotoActivity.this, new String[]{destFile.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    });

            // The name pair is recorded only after the copy returns. A failed copy therefore
            // leaves no record, and the next tap will not ask for confirmation.
            MainActivity.dbHelper.saveDownload(oldFileName, newFileName);

            Toast.makeText(this, "Photo Downloaded", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Download Failed", Toast.LENGTH_SHORT).show();
        }
    }
}
