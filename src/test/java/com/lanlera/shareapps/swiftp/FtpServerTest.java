package com.lanlera.shareapps.swiftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.swiftp.gui.FTPServerActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpServerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startButtonRunsTheServerThatListsAndServesTheRootFolder() throws Exception {
        File root = tmp.newFolder("root");
        byte[] bytes = "hello over ftp".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(root, "hello.txt").toPath(), bytes);
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("portNum", String.valueOf(port)).putString("chrootDir", root.getPath())
                .putString("username", "user").putString("password", "secret").commit();

        ActivityController<FTPServerActivity> screen = Robolectric.buildActivity(FTPServerActivity.class).setup();
        screen.get().findViewById(R.id.toggleButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start broadcast reached the manifest's receiver, which started the service.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FsService.class.getName(), started.getComponent().getClassName());

        ServiceController<FsService> service = Robolectric.buildService(FsService.class, started).create().startCommand(0, 1);
        try {
            assertTrue(FsService.isRunning());
            String listing = read(new URL("ftp://user:secret@127.0.0.1:" + port + "/"));
            assertTrue(listing, listing.contains("hello.txt"));
            assertArrayEquals(bytes, readBytes(new URL("ftp://user:secret@127.0.0.1:" + port + "/hello.txt")));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(context.getString(R.string.stop_label),
                    ((TextView) screen.get().findViewById(R.id.toggleButton)).getText().toString());
        } finally {
            service.destroy();
        }
        assertTrue(!FsService.isRunning());
    }

    private static String read(URL url) throws Exception {
        return new String(readBytes(url), StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }
}
