/*
 * Gate screen that asks for external storage read and write permissions and moves on to
 * MainActivity once both are held. onCreate tries straight away. If permissions are missing, it
 * requests them and shows the splash layout, from which openPermissions can ask again. The result
 * callback checks the permissions afresh instead of reading grantResults, and opens MainActivity
 * only when both are granted.
 */
package com.obrovel.statusdownloader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public class SplashActivity extends AppCompatActivity {

    /**
     * Request code sent with the permission request; the result handler does not compare it.
     */
    private int PERMISSION_ALL = 21;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is set only while a request is pending. When permissions are already held,
        // the activity has already started MainActivity and finished.
        if (!enableUserPermissions()) {
            getSupportActionBar().hide();
            setContentView(R.layout.activity_splash);
        }
    }

    /**
     * Returns true after starting MainActivity and finishing this activity, and false after
     * requesting the missing permissions.
     */
    public boolean enableUserPermissions() {

        String[] PERMISSIONS = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
        };

        if(!hasPermissions(this, PERMISSIONS)){
            ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_ALL);
            return false;
        } else {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return true;
        }
    }

    /**
     * Takes a View so that a click on a layout view can call it.
     */
    public void openPermissions(View v) {
        enableUserPermissions();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }

    /**
     * Below Android 6.0 the loop is skipped and the method returns true, and a null context or a
     * null array also returns true. Otherwise every permission must be granted, and the first one
     * that is not returns false.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
