package filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ScopedFileBrowserFragmentTest {

    @Test
    public void grantedFolderIsBrowsedAndTwoFilesShared() {
        Robolectric.buildContentProvider(Docs.class).create("test.docs");
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ScopedFileBrowserFragment fragment = new ScopedFileBrowserFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        fragment.getView().findViewById(R.id.pick_folder).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(DocumentsContract.buildTreeDocumentUri("test.docs", "root")));
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = fragment.getView().findViewById(R.id.list);
        assertEquals(2, list.getCount());
        assertEquals("Reports", ((DocumentFile) list.getItemAtPosition(0)).getName());
        list.performItemClick(null, 0, 0);
        assertEquals(2, list.getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        fragment.getView().findViewById(R.id.shareButton).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Uri> uris = started.getParcelableArrayListExtra("uris");
        assertEquals(2, uris.size());
        assertEquals("q1.pdf", DocumentsContract.getDocumentId(uris.get(0)));

        // Back clears the check marks, then leaves Reports, then is left to the screen.
        assertTrue(fragment.canShare());
        assertTrue(fragment.canShare());
        assertEquals("notes.txt", ((DocumentFile) list.getItemAtPosition(1)).getName());
        assertFalse(fragment.canShare());
    }

    /** A document tree, answering the columns asked for: root holds the folder Reports (q1.pdf, q2.pdf) and notes.txt. */
    public static class Docs extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            String id = uri.getPathSegments().get(3);
            if ("children".equals(uri.getLastPathSegment())) {
                String[] children = id.equals("root") ? new String[]{"Reports", "notes.txt"}
                        : id.equals("Reports") ? new String[]{"q1.pdf", "q2.pdf"} : new String[0];
                for (String child : children) {
                    addRow(cursor, child);
                }
            } else {
                addRow(cursor, id);
            }
            return cursor;
        }

        private static void addRow(MatrixCursor cursor, String id) {
            boolean folder = id.equals("root") || id.equals("Reports");
            MatrixCursor.RowBuilder row = cursor.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, id).add(Document.COLUMN_DISPLAY_NAME, id)
                    .add(Document.COLUMN_MIME_TYPE, folder ? Document.MIME_TYPE_DIR : "application/octet-stream")
                    .add(Document.COLUMN_SIZE, folder ? 0 : 100).add(Document.COLUMN_FLAGS, 0);
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
