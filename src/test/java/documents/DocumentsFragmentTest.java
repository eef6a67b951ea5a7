/*
 * Hosts DocumentsFragment in a plain AppCompatActivity, with MediaTabsTest.MediaRows serving two
 * document rows as the media store. The test checks that both rows are listed, checks both items
 * and clicks the share button. It then reads the chooser intent the fragment starts and expects
 * two URIs built from the external Files URI and the row ids.
 */
package documents;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import media.MediaTabsTest;

@RunWith(RobolectricTestRunner.class)
public class DocumentsFragmentTest {
    @Test
    public void listsDocumentsAndSharesTheCheckedOnes() {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_display_name"});
        rows.addRow(new Object[]{7L, "report.pdf"});
        rows.addRow(new Object[]{9L, "notes.txt"});
        // The provider answers only this exact URI, so the fragment must query the external Files
        // table.
        MediaTabsTest.MediaRows.table = MediaStore.Files.getContentUri("external");
        MediaTabsTest.MediaRows.rows = rows;
        // The static table and rows are set before registering, so the first query already sees
        // them.
        Robolectric.buildContentProvider(MediaTabsTest.MediaRows.class).create(MediaStore.AUTHORITY);
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        DocumentsFragment fragment = new DocumentsFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        LinearLayout root = (LinearLayout) fragment.getView();
        // The fragment's view is expected to be a LinearLayout holding the list at index 0 and the
        // share button at index 1.
        ListView list = (ListView) root.getChildAt(0);
        assertEquals(2, list.getAdapter().getCount());
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        ((Button) root.getChildAt(1)).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        ArrayList<Uri> shared = chooser.getParcelableArrayListExtra("uris");
        // Id 7 appended to the Files URI shows that shared URIs are built from _id, in list order.
        assertEquals(Uri.withAppendedPath(MediaStore.Files.getContentUri("external"), "7"), shared.get(0));
        assertEquals(2, shared.size());
    }
}
