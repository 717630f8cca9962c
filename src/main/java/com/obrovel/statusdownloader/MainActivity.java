/*
 * On creation it opens the download history, makes a thumbnail folder in the cache and names the
 * external download folder. It then fills two adapters: one with text statuses from a string
 * array, the other with the image and video files in WhatsApp's status folder, each given a JPEG
 * thumbnail. The statics are assigned only in onCreate, so anything reading dbHelper, rootDir or
 * rootDownloadDir sees null until this activity has been created once. showMedia and showText swap
 * adapters on the same RecyclerView.
 */
package com.obrovel.statusdownloader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.obrovel.statusdownloader.statuses.Status;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;

/**
 * Lists the statuses that WhatsApp keeps on the device, each with a thumbnail written to rootDir,
 * and switches to the text statuses. The statics are shared with the viewers and the adapters.
 */
public class MainActivity extends AppCompatActivity {

    public static final String KEY_IMAGE = "image";
    public static final String KEY_VIDEO = "video";

    public static DBHelper dbHelper;
    public static File rootDir;
    public static File rootDownloadDir;

    private RecyclerView list;
    private OfflineAdapter offlineAdapter;
    private TextAdapter textAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        dbHelper = new DBHelper(this);
        rootDir = new File(getCacheDir(), "thumbs");
        // mkdirs returns false when the folder already exists, and that result is ignored.
        // addStatus writes thumbnails here.
        rootDir.mkdirs();
        // Only the File is built here; this code does not create the folder.
        rootDownloadDir = new File(Environment.getExternalStorageDirectory(), "Status Downloader");

        offlineAdapter = new OfflineAdapter(this);
        textAdapter = new TextAdapter(this);

        for (String message : getResources().getStringArray(R.array.text_statuses)) {
            textAdapter.addText(new Status(message));
        }

        // listFiles returns null when the folder is missing or cannot be read, hence the check
        // that follows.
        File[] files = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses").listFiles();
        if (files != null) {
            for (File file : files) {
                addStatus(file);
            }
        }

        list = findViewById(R.id.list);
        // The media list is shown first.
        list.setAdapter(offlineAdapter);
    }

    /**
     * Images and videos become rows. Other files, such as .nomedia, are skipped.
     */
    private void addStatus(File file) {

        OfflineFile offlineFile = new OfflineFile();
        // The comparison is case sensitive: a.JPG gives the extension JPG and is skipped, and a
        // name with no dot gives an empty extension, which is skipped too.
        String extension = FilenameUtils.getExtension(file.getName());
        Bitmap thumb;

        if (extension.equals("jpg") || extension.equals("png")) {
            offlineFile.type = KEY_IMAGE;
            // Images are cropped and scaled to 256 by 256. decodeFile yields null for a file it
            // cannot decode, so thumb can be null here.
            thumb = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(file.getPath()), 256, 256);
        } else if (extension.equals("mp4")) {
            offlineFile.type = KEY_VIDEO;
            // createVideoThumbnail returns null when no frame can be taken.
            thumb = ThumbnailUtils.createVideoThumbnail(file.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        } else {
            return;
        }

        offlineFile.nameFile = file.getName();
        offlineFile.path = file.getPath();
        offlineFile.size = Formatter.formatShortFileSize(this, file.length());
        // The thumbnail keeps the full source name plus .jpg, so a.mp4 gives a.mp4.jpg and a.jpg
        // gives a.jpg.jpg, and the two don't collide.
        offlineFile.nameThumb = file.getName() + ".jpg";

        // A null thumbnail writes no file, but the row is still added below.
        if (thumb != null) {
            try (FileOutputStream out = new FileOutputStream(new File(rootDir, offlineFile.nameThumb))) {
                thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
            } catch (IOException e) {
                // A failed write is only printed; the row is still added.
                e.printStackTrace();
            }
        }

        offlineAdapter.addOfflineFile(offlineFile);
    }

    /**
     * The View parameter is never read; Start calls showText with null.
     */
    public void showMedia(View v) {
        list.setAdapter(offlineAdapter);
    }

    public void showText(View v) {
        list.setAdapter(textAdapter);
    }
}
