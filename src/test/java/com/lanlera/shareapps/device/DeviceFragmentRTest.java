/*
 * Drives the file tab of MainActivity from start to finish, with a small provider registered under
 * test.docs that serves documents. It picks two documents, then a folder, and waits for the share
 * button to count three items. Sharing must then start MyShareChooserActivity with three URIs, and
 * cancel must hide the share bar. Picker results are handed back with receiveResult against the
 * exact intents the fragment started.
 */
package com.lanlera.shareapps.device;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanlera.shareapps.MainActivity;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DeviceFragmentRTest {

    @Test
    public void pickedDocumentsAndFolderFilesAreShared() throws Exception {
        // Registers Docs under the test.docs authority so every document URI below resolves to it.
        Robolectric.buildContentProvider(Docs.class).create("test.docs");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // Takes the fragment at pager position 0 from the adapter and works on its view.
        DeviceFragmentR files = (DeviceFragmentR) ((FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        View view = files.getView();

        view.findViewById(R.id.selectFilesBtn).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        // The started intent wraps the document picker, which sits in EXTRA_INTENT.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) pick.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, DocumentsContract.buildDocumentUri("test.docs", "a.pdf")));
        // ClipData carries both picked documents, as a multi-select picker result does.
        picked.getClipData().addItem(new ClipData.Item(DocumentsContract.buildDocumentUri("test.docs", "b.pdf")));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, picked);

        view.findViewById(R.id.selectFoldersBtn).performClick();
        Intent tree = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, tree.getAction());
        // A tree result points at the document root, which Docs reports as a folder.
        shadowOf(main).receiveResult(tree, Activity.RESULT_OK, new Intent()
                .setData(DocumentsContract.buildTreeDocumentUri("test.docs", "root")));
        Button share = view.findViewById(R.id.btnShare);
        // Three is the two picked documents plus one of the folder's two children; the count fills
        // in off the main thread, so this polls up to 250 rounds of 20 ms.
        for (int i = 0; i < 250 && !share.getText().toString().endsWith("(3)"); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Share(3)", share.getText().toString());

        share.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        // Every shared item must arrive in the uris extra.
        ArrayList<Uri> uris = started.getParcelableArrayListExtra("uris");
        assertEquals(3, uris.size());

        // Lets work posted by the share click finish before cancelling.
        shadowOf(Looper.getMainLooper()).idle();
        view.findViewById(R.id.btnCancel).performClick();
        assertEquals(View.GONE, view.findViewById(R.id.llShare).getVisibility());
    }

    /** A document tree: root holds notes.txt and .hidden; a.pdf and b.pdf are single documents. */
    public static class Docs extends ContentProvider {
        /**
         * A URI whose last segment is children gets the folder's two entries; any other URI gets
         * one row named after its own document id.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = DocumentsContract.getDocumentId(uri);
            if ("children".equals(uri.getLastPathSegment())) {
                addRow(cursor, "notes.txt");
                addRow(cursor, ".hidden");
            } else {
                addRow(cursor, id);
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String id) {
            // Only the id root is a folder; every other id is a plain file with no flags set.
            boolean folder = id.equals("root");
            MatrixCursor.RowBuilder row = cursor.newRow();
            // MatrixCursor's row builder fills only the columns present in the projection and
            // skips the others.
            row.add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, id)
                    .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_FLAGS, 0);
        }

        /**
         * The provider only answers queries: inserts, updates and deletes change nothing and
         * return null or 0.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
