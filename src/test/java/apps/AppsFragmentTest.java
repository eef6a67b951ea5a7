/*
 * A Robolectric test that registers two packages with the shadow package manager, shows
 * AppsFragment and checks both rows, then presses ok. It expects MyShareChooserActivity to start
 * with two URIs. Each package's source dir points to a small file in a temporary folder. Rows and
 * the started activity are found by polling, since they may appear after the call that leads to
 * them returns.
 */
package apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class AppsFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void listsInstalledAppsAndSharesTwoAsApks() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        install(activity, "org.example.notes", "Notes");
        install(activity, "org.example.maps", "Maps");
        AppsFragment fragment = new AppsFragment();
        // commitNow attaches the fragment at once, so its view exists on the next line.
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        ListView list = fragment.getView().findViewById(R.id.list);
        View notes = waitForRow(list, "Notes");
        notes.findViewById(R.id.select_checkbox).performClick();
        // Each checkbox click adds one app; after the second click the action layout is expected
        // to be visible.
        waitForRow(list, "Maps").findViewById(R.id.select_checkbox).performClick();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.action_layout).getVisibility());

        fragment.getView().findViewById(R.id.ok).performClick();
        Intent started = null;
        // The chooser start is polled for, up to 250 rounds of 20 ms, since it may come after the
        // click returns. If it never comes, assertNotNull fails.
        for (int i = 0; i < 250 && started == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(started);
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Uri> uris = started.getParcelableArrayListExtra("uris");
        assertEquals(2, uris.size());
    }

    private void install(AppCompatActivity activity, String packageName, String label) throws Exception {
        File apk = folder.newFile(packageName + ".apk");
        try (FileOutputStream out = new FileOutputStream(apk)) {
            // Written so that the source dir names a real, non-empty file.
            out.write(new byte[]{'P', 'K', 3, 4});
        }
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = 10100;
        // nonLocalizedLabel is the title that each row shows and that waitForRow matches on.
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.sourceDir = apk.getPath();
        info.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    private static View waitForRow(ListView list, String title) throws InterruptedException {
        // Each round idles the main looper and lays the list out at 1080 by 1920 so its rows are
        // built, then scans them by title. It gives up after about 5 s.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);
            for (int c = 0; c < list.getChildCount(); c++) {
                View row = list.getChildAt(c);
                if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                    return row;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError(title + " not listed");
    }
}
