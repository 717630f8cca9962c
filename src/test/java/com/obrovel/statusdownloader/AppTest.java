/*
 * Shared base for the Robolectric tests. startMain registers Picasso's provider, copies the sample
 * statuses into the folder MainActivity lists, starts the activity and drains the main looper so
 * that posted work runs. row finds a row's view holder by file name, and chosen unwraps a chooser
 * intent.
 */
package com.obrovel.statusdownloader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts MainActivity on the sample statuses from stubs/, as Start does, and reaches its rows.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    static final String IMAGE = "1F3A9C2E.jpg";
    static final String VIDEO = "9E52C7D0.mp4";

    final File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");

    MainActivity startMain() throws IOException {
        // Robolectric does not install content providers by itself, so this must run before the
        // activity starts.
        Robolectric.setupContentProvider(PicassoProvider.class);
        // The copy must come before setupActivity, because MainActivity reads the folder only in
        // onCreate.
        FileUtils.copyDirectory(new File("stubs/Statuses"), statuses);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static RecyclerView.ViewHolder row(MainActivity main, String name) {
        RecyclerView list = main.findViewById(R.id.list);
        OfflineAdapter adapter = (OfflineAdapter) list.getAdapter();
        // Rows are found by name because listFiles gives no fixed order.
        for (int i = 0; i < adapter.list.size(); i++) {
            if (adapter.list.get(i).nameFile.equals(name)) {
                // This returns null for a row that has not been laid out.
                return list.findViewHolderForAdapterPosition(i);
            }
        }
        throw new AssertionError("no row for " + name);
    }

    /** The intent that the activity last handed to a chooser. */
    static Intent chosen(Activity activity) {
        // getNextStartedActivity removes the intent from the queue, so each call sees the next
        // start.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The intent to check is the one wrapped inside the chooser.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
