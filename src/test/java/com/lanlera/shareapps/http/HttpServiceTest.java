package com.lanlera.shareapps.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.TextView;

import com.lanlera.shareapps.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;

import app.settings.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startedServerListsAndDownloadsThePickedFolderAndStopClosesThePort() throws Exception {
        File folder = tmp.newFolder("shared");
        byte[] bytes = new byte[100_000];
        new Random(6).nextBytes(bytes);
        Files.write(new File(folder, "my file.bin").toPath(), bytes);
        pickFolderOnWifi(folder);

        // The screen finds the stored folder and Wi-Fi on, and asks for the service with the start command.
        ActivityController<HttpServerActivity> screen = Robolectric.buildActivity(HttpServerActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(HttpService.class.getName(), start.getComponent().getClassName());
        ServiceController<HttpService> service = Robolectric.buildService(HttpService.class, start).create().startCommand(0, 1);
        String page = new String(get("/"), StandardCharsets.UTF_8);
        assertTrue(page, page.contains("href=\"my%20file.bin\""));
        assertArrayEquals(bytes, get("/my%20file.bin"));

        service.destroy();
        screen.destroy();
        try (Socket socket = new Socket("127.0.0.1", 8080)) {
            fail("port 8080 still open");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void overABluetoothTetherTheRunningScreenShowsNoWifiAddressAndItsToggleStopsTheServer() throws Exception {
        ShadowConnectivityManager connectivity = pickFolderOnWifi(tmp.newFolder("shared"));
        ActivityController<HttpServerActivity> screen = Robolectric.buildActivity(HttpServerActivity.class).setup();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        ServiceController<HttpService> service = Robolectric.buildService(HttpService.class, start).create().startCommand(0, 1);
        try {
            // Wi-Fi goes; a Bluetooth tether is the active network when the user comes back.
            connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_BLUETOOTH, 0, true, NetworkInfo.State.CONNECTED));
            screen.pause().resume();
            assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.address).getVisibility());
            TextView toggle = screen.get().findViewById(R.id.toggle);
            assertEquals(screen.get().getString(R.string.stop_server), toggle.getText().toString());
            toggle.performClick();
            assertEquals(HttpService.class.getName(),
                    shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        } finally {
            service.destroy();
            screen.destroy();
        }
    }

    /** Stores the folder as HttpServerActivity does once it is picked, and turns Wi-Fi on. */
    private static ShadowConnectivityManager pickFolderOnWifi(File folder) {
        Robolectric.setupContentProvider(FolderProvider.class, "test.documents");
        Context context = RuntimeEnvironment.getApplication();
        AppSettings.getInstance(context).setRootFolderUri(
                DocumentsContract.buildTreeDocumentUri("test.documents", folder.getPath()).toString());
        ShadowConnectivityManager connectivity = shadowOf(context.getSystemService(ConnectivityManager.class));
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return connectivity;
    }

    private static byte[] get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:8080" + path).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return in.readAllBytes();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Answers the document queries and opens of a picked tree over local files, their paths as
     * document ids.
     */
    public static class FolderProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            File file = new File(DocumentsContract.getDocumentId(uri));
            File[] files = uri.getLastPathSegment().equals("children") ? file.listFiles() : new File[] {file};
            MatrixCursor cursor = new MatrixCursor(projection);
            for (File f : files) {
                cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, f.getPath())
                        .add(Document.COLUMN_DISPLAY_NAME, f.getName())
                        .add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
                        .add(Document.COLUMN_SIZE, f.length());
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
