/*
 * Checks SplashActivity's start-up. It must request both storage permissions, stay open after a
 * denial while its Allow button asks again, and once access is granted start MainActivity and
 * finish. When access is already held, it must do that at once.
 */
package com.obrovel.statusdownloader;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class SplashActivityTest extends AppTest {

    /**
     * assertArrayEquals compares position by position, so write must be requested before read.
     */
    private static final String[] STORAGE = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};

    @Test
    public void asksForStorageUntilItIsGranted() {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        PermissionsRequest request = shadowOf(splash).getLastRequestedPermission();
        assertArrayEquals(STORAGE, request.requestedPermissions);

        // A denial leaves the splash screen, whose button asks again.
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertFalse(splash.isFinishing());
        splash.findViewById(R.id.allow).performClick();
        // A different request object shows that the button issued a fresh request.
        assertNotSame(request, shadowOf(splash).getLastRequestedPermission());
        // Clearing the queue means assertOpensMain reads only what the grant starts.
        shadowOf(splash).clearNextStartedActivities();

        // Granting on the application as well makes later permission checks agree with the result
        // array.
        shadowOf(splash.getApplication()).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(request.requestCode, STORAGE, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        assertOpensMain(splash);
    }

    @Test
    public void opensMainAtOnceWhenStorageIsHeld() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        assertOpensMain(Robolectric.setupActivity(SplashActivity.class));
    }

    private static void assertOpensMain(SplashActivity splash) {
        // The first queued start must target MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
