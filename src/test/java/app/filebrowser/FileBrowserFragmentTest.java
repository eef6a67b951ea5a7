/*
 * Robolectric tests that drive FileBrowserFragment through the rows of its topmost folder list.
 * openBrowser mounts the fragment fresh at the storage root. currentList lays out the last child
 * fragment's RecyclerView so its rows exist, and row and clickRow find a row by its shown name.
 * clickRow also idles the main looper so the next folder appears. One test opens a folder, checks
 * two files and shares them; the other checks a subfolder, toggles select-all on and off and
 * expects an empty selection. waitForScan polls selectedPaths for work that ends off the main
 * looper.
 */
package app.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import app.share.FileUtils;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserFragmentTest {

    @Test
    public void opensFolderSelectsTwoFilesAndSharesThem() throws Exception {
        File docs = new File(Environment.getExternalStorageDirectory(), "Docs");
        docs.mkdirs();
        // Three files are written, but the folder is expected to list two rows, so the dot-named
        // file is not shown.
        for (String name : new String[]{"a.txt", "b.pdf", ".hidden"}) {
            try (FileOutputStream out = new FileOutputStream(new File(docs, name))) {
                out.write(name.getBytes());
            }
        }
        FileBrowserFragment browser = openBrowser();

        clickRow(browser, "Docs");
        List<String> names = rowNames(browser);
        assertEquals(2, names.size());
        clickRow(browser, "a.txt");
        clickRow(browser, "b.pdf");

        assertEquals(View.VISIBLE, browser.getView().findViewById(R.id.action_bar).getVisibility());
        browser.getView().findViewById(R.id.shareButton).performClick();
        Intent started = shadowOf(browser.requireActivity()).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        // The chooser gets the send intent as its shareIntent extra and the file URIs, here two,
        // as its uris extra.
        Intent send = started.getParcelableExtra("shareIntent");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = started.getParcelableArrayListExtra("uris");
        assertEquals(2, uris.size());
    }

    /** Select-all toggled on and off also drops a subfolder checked before, with its files. */
    @Test
    public void selectAllOffDropsACheckedSubfolder() throws Exception {
        // Trip holds the folder Sub, with x.txt, and the file y.txt, so checking Sub alone leaves
        // y.txt out of the selection.
        File sub = new File(Environment.getExternalStorageDirectory(), "Trip/Sub");
        sub.mkdirs();
        new File(sub, "x.txt").createNewFile();
        new File(sub.getParentFile(), "y.txt").createNewFile();
        FileBrowserFragment browser = openBrowser();
        clickRow(browser, "Trip");
        // Only the checkbox is clicked, so Sub is checked without being opened and Trip stays the
        // folder on top.
        row(browser, "Sub").findViewById(R.id.checkbox).performClick();
        // The selection reaches two paths only after the scan started by checking Sub has run.
        waitForScan(browser, 2);
        assertEquals(2, browser.selectedPaths.size());

        List<Fragment> folders = browser.getChildFragmentManager().getFragments();
        // The last child fragment is the folder on top, here Trip.
        Fragment folder = folders.get(folders.size() - 1);
        RoboMenuItem selectAll = new RoboMenuItem(R.id.select_all);
        // The item is checkable and is sent twice, turning select-all on and then off.
        selectAll.setCheckable(true);
        folder.onOptionsItemSelected(selectAll);
        folder.onOptionsItemSelected(selectAll);
        waitForScan(browser, 0);

        // Turning select-all off also dropped Sub, which was checked before it. With nothing
        // selected, the action bar is hidden.
        assertEquals(0, browser.selectedPaths.size());
        assertEquals(View.GONE, browser.getView().findViewById(R.id.action_bar).getVisibility());
    }

    /** Shows the browser at its storage root, as its host screen does. */
    private static FileBrowserFragment openBrowser() {
        // The roots are cached statically; an earlier test may have cached another storage dir.
        FileUtils.storageRoots = null;
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FileBrowserFragment browser = new FileBrowserFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, browser).commitNow();
        // Runs the work posted while the fragment starts, so the root folder is listed before the
        // first row lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return browser;
    }

    /** Lets the folder scan that a folder check starts fill or empty the selection. */
    private static void waitForScan(FileBrowserFragment browser, int selected) throws InterruptedException {
        // At most 250 rounds of 20 ms, about 5 s. The loop never fails by itself; the assertion
        // after it does.
        for (int i = 0; i < 250 && browser.selectedPaths.size() != selected; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static RecyclerView currentList(FileBrowserFragment browser) {
        List<Fragment> folders = browser.getChildFragmentManager().getFragments();
        Fragment top = folders.get(folders.size() - 1);
        RecyclerView list = top.getView().findViewById(R.id.recycler_view);
        // Measuring and laying out at 1080 by 1920 makes the RecyclerView bind its rows, which the
        // lookups need.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private static List<String> rowNames(FileBrowserFragment browser) {
        RecyclerView list = currentList(browser);
        List<String> names = new ArrayList<>();
        // Only rows laid out in that size are children, so a long folder would report just its
        // first rows.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.file_name)).getText().toString());
        }
        return names;
    }

    private static void clickRow(FileBrowserFragment browser, String name) {
        row(browser, name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View row(FileBrowserFragment browser, String name) {
        RecyclerView list = currentList(browser);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.file_name)).getText().toString())) {
                return row;
            }
        }
        // The message names the rows that are shown, which tells a wrong folder apart from a
        // missing file.
        throw new AssertionError(name + " not listed in " + rowNames(browser));
    }
}
