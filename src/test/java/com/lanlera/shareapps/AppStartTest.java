/*
 * Robolectric tests of the home screen. Its send button must start MainActivity, which is then
 * built from that intent and must show five tabs with the app archive tab selected. Its music tile
 * must first ask for the audio permission, and once the permission is granted it must start
 * MainActivity with index 4.
 */
package com.lanlera.shareapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Starts the app as the launcher does and goes on to MainActivity through the home screen's send
 * button; also writes what the main screen shows to target/main-screen.txt (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherStartsAndOpensMainActivityWithItsFiveTabs() throws Exception {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        home.findViewById(R.id.btn_send_docs).performClick();
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the started intent, so MainActivity sees the extras the home screen set.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = main.findViewById(R.id.tabs);
        StringBuilder screen = new StringBuilder(main.getTitle() + "\n");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // The selected tab is wrapped in brackets and the others in spaces, one tab per line
            // after the title line.
            screen.append(i == tabs.getSelectedTabPosition() ? "[" : " ")
                    .append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : " ").append('\n');
        }
        // Files.write does not create the target directory; it must already exist.
        Files.write(new File("target/main-screen.txt").toPath(), screen.toString().getBytes(StandardCharsets.UTF_8));
        System.out.print(screen);

        assertEquals(5, tabs.getTabCount());
        assertEquals(main.getString(R.string.tab_app_archivers), tabs.getTabAt(tabs.getSelectedTabPosition()).getText());
    }

    @Test
    public void musicTileAsksForAudioPermissionAndGoesOnOnceGranted() {
        SplashActivity home = Robolectric.buildActivity(SplashActivity.class).setup().get();
        GridView grid = home.findViewById(R.id.gridview);
        // Position and id 4 are the music tile; the first start is the permission request, not
        // MainActivity.
        grid.performItemClick(null, 4, 4);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(home).getNextStartedActivity().getAction());

        shadowOf(home.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO);
        // The grant is set on the shadow application and the result callback is called directly,
        // as a user's answer would trigger it.
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_MEDIA_AUDIO},
                new int[]{PackageManager.PERMISSION_GRANTED});

        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The index extra carries the tile's position, 4, on to MainActivity.
        assertEquals(4, next.getIntExtra("index", -1));
    }
}
