/*
 * Shows saved status files as rows, each with a size label and a thumbnail, and handles taps on a
 * row and its buttons. Callers add rows one at a time through addOfflineFile, and binding loads
 * each thumbnail from MainActivity.rootDir by the entry's thumbnail name. A tap on the row opens
 * PhotoActivity for image entries and VideoActivity for all others, passing the file path as the
 * "path" extra. Share and download act on the entry's path. Downloads are copied into
 * MainActivity.rootDownloadDir and recorded in MainActivity.dbHelper by their old and new names.
 */
package com.obrovel.statusdownloader;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class OfflineAdapter extends RecyclerView.Adapter<OfflineAdapter.OfflineHolder> {

    private static final String TAG = "OfflineAdapter";
    /**
     * Entries are kept in insertion order, and indexes into this list are the adapter positions
     * that binding and click handling use.
     */
    List<OfflineFile> list = new ArrayList<>();

    Context context;

    public OfflineAdapter(Context context) {
        this.context = context;
    }

    public void addOfflineFile(OfflineFile offlineFile) {
        list.add(offlineFile);
        // The new entry is always the last element, so its row is size minus one: with one entry
        // already present, the insert is announced at position 1.
        notifyItemInserted(list.size()-1);
    }

    @Override
    public OfflineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(context).inflate(R.layout.row_offline, parent, false);
        return new OfflineHolder(v);
    }

    @Override
    public void onBindViewHolder(OfflineHolder holder, int position) {

        OfflineFile file = list.get(position);

        // The size text is shown exactly as stored in the entry; the adapter does no formatting.
        holder.size.setText(file.size);

        try {

            // The thumbnail comes from MainActivity.rootDir joined with nameThumb, not from the
            // entry's path. fit() sizes the image to the ImageView's bounds, and centerCrop()
            // crops the overflow.
            Picasso.get()
                    .load(new File(MainActivity.rootDir, file.nameThumb))
                    .centerCrop().fit()
                    .into(holder.image);

        } catch (NullPointerException e) {
            // A NullPointerException, as thrown when nameThumb is null while the File is built, is
            // only logged with that name, and the row keeps just its size text.
            Log.e(TAG, "onBindViewHolder: " + file.nameThumb);
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds one row's views. The row itself and its share and download buttons all send their
     * clicks to onClick.
     */
    public class OfflineHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView size;
        ImageView image, share, download, delete;

        public OfflineHolder(View itemView) {
            super(itemView);
            size = itemView.findViewById(R.id.size);
            image = itemView.findViewById(R.id.image);
            share = itemView.findViewById(R.id.share);
            download = itemView.findViewById(R.id.download);
            delete = itemView.findViewById(R.id.delete);
            // The row view and the two buttons share this one listener, and onClick tells them
            // apart by view id. The row's own id falls to the default case.
            itemView.setOnClickListener(this);
            download.setOnClickListener(this);
            share.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

            // The entry is looked up by the row's current adapter position at click time, so it
            // matches what the row shows now.
            OfflineFile offlineFile = list.get(getAdapterPosition());
            final File file = new File(offlineFile.path);

            switch (v.getId()) {

                case R.id.delete:
                    break;

                case R.id.share:

                    // The entry's type picks the share route: KEY_IMAGE entries use a FileProvider
                    // URI, and every other type uses a URI returned by the media scanner.
                    if (offlineFile.type.equals(MainActivity.KEY_IMAGE)) {
                        shareCurrentFileImage(file);
                    } else {
                        shareCurrentFile(file);
                    }
                    break;

                case R.id.download:

                    // The check uses the source file's name, which is the same name saveDownload
                    // stores as the old name. A file saved once is therefore recognized even
                    // though its copy has a new name.
                    boolean isAvailable = MainActivity.dbHelper.checkDownloadOldName(file.getName());

                    if (!isAvailable) {
                        downloadCurrentFile(file);
                    } else {

                        // A repeat download asks first. Only the positive button copies again, and
                        // Cancel closes the dialog without doing anything.
                        AlertDialog.Builder ad = new AlertDialog.Builder(context);
                        ad.setTitle("Item Already Downloaded")
                                .setMessage("Do you want to download it again?")
                                .setPositiveButton("Download", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        downloadCurrentFile(file);
                                    }
                                })
                                .setNegativeButton("Cancel", null)
                                .create()
                                .show();
                    }

                    break;

                default:

                    if (offlineFile.type.equals(MainActivity.KEY_IMAGE)) {

                        // Image entries open PhotoActivity and return; any other type reaches
                        // VideoActivity below. Both activities read the path from the "path"
                        // extra.
                        Intent intent = new Intent(context, PhotoActivity.class);
                        intent.putExtra("path", offlineFile.path);
                        context.startActivity(intent);

                        return;
                    }

                    Intent videoIntent = new Intent(context, VideoActivity.class);
                    videoIntent.putExtra("path", offlineFile.path);
                    context.startActivity(videoIntent);

                    break;
            }
        }

        private void deleteFile(File file) {
            if (file.exists() && file.delete()) {
                notifyItemRemoved(getAdapterPosition());
            }
        }

        private void shareCurrentFile(File file) {

            // The share intent is built inside the scan callback because its stream URI is the
            // content URI that the scanner returns for this path.
            MediaScannerConnection.scanFile(context, new String[]{file.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            Intent share = new Intent(Intent.ACTION_SEND);
                            share.setType("video/*");
                            share.putExtra(Intent.EXTRA_STREAM, uri);
                            share.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                            context.startActivity(Intent.createChooser(share, "Share Using ..."));
                        }
                    });

            // This toast shows as soon as the scan is requested, before the chooser appears.
            Toast.makeText(context, "Sharing Video", Toast.LENGTH_SHORT).show();

        }

        private void shareCurrentFileImage(File file) {

            // The authority string must match a FileProvider declared for the app, and the file
            // must lie under a path that provider exposes, or getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(context, "com.obrovel.statusdownloader.provider", file);
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            context.startActivity(Intent.createChooser(shareIntent, "Share Using ..."));

            Toast.makeText(context, "Sharing Item", Toast.LENGTH_SHORT).show();
        }

        /**
         * Copies the source into MainActivity.rootDownloadDir under a fresh timestamped name. It
         * then asks the media scanner to index the copy and records the old and new names.
         */
        private void downloadCurrentFile(File file) {

            String oldFileName = file.getName();

            // getExtension returns the text after the last dot, so "clip.mp4" gives "mp4".
            String fileExtension = FilenameUtils.getExtension(file.getName());

            // mkdirs also creates any missing parent folders of the download directory.
            if (!MainActivity.rootDownloadDir.exists()) {
                MainActivity.rootDownloadDir.mkdirs();
            }

            // The stamp uses the device's default time zone and is precise to the second.
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The pattern yyyyMMdd_HHmmss gives names like Status_<8 digits>_<6 digits>.mp4. A
            // source with no extension yields a name ending in a dot.
            String newFileName = "Status_" + timeStamp + "." + fileExtension;
            File destFile = new File(MainActivity.rootDownloadDir, newFileName);
            // A name already taken, as by a save within the same second, gets a counter instead.
            for (int i = 1; destFile.exists(); i++) {
                newFileName = "Status_" + timeStamp + "_" + i + "." + fileExtension;
                destFile = new File(MainActivity.rootDownloadDir, newFileName);
            }
            try {

                // Only a copy is made; the source file stays where it is.
                FileUtils.copyFile(file, destFile);

                // The empty callback means nothing waits on the scan, so the toast below can show
                // before the copy is indexed.
                MediaScannerConnection.scanFile(context, new String[]{destFile.getPath()}, null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                            }
                        });

                // Only reached after the copy succeeds, because an IOException skips both the
                // record and the "Item Downloaded" toast.
                MainActivity.dbHelper.saveDownload(oldFileName, newFileName);

                Toast.makeText(context, "Item Downloaded", Toast.LENGTH_SHORT).show();

            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(context, "Download Failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
