/*
 * Each media tab is hosted in a plain activity, with the MediaRows provider in place of the media
 * store and real files of chosen sizes written into a temporary folder. A test waits for the tab's
 * loader to fill its list, clicks items and inspects the chooser intent. host() sets the shared
 * activity and fragment fields and MediaRows' static table and rows, and listed() and
 * assertShared() then read those fields. The photo-picker test sets activity itself and never
 * calls listed(). MediaRows is public so other test classes can set its statics the same way.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.views.SectionHeaderAdapter;

import app.audio.ui.AudioListFragment;
import app.imagepicker.ImagePickerFragment;
import ui.VideoListFragment;

/**
 * Each media tab lists the MediaStore rows whose files exist, and two picked items reach the share
 * chooser as one SEND_MULTIPLE of the tab's type.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTabsTest {
    /**
     * A fresh folder for each test, so names passed to file() must be unique within one test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AppCompatActivity activity;
    /**
     * Only host() sets this field, and listed() lays out this fragment's view.
     */
    private Fragment fragment;

    /** From Android 13 the media tab's images come through the system photo picker. */
    @Test
    public void mediaTabSharesImagesPickedInThePhotoPicker() {
        MediaFragment media = new MediaFragment();
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        activity = controller.get();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, media).commitNow();
        // Idling lets the tab pages attach, so their views can be found below.
        shadowOf(Looper.getMainLooper()).idle();
        TabLayout tabs = activity.findViewById(R.id.media_tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Images", tabs.getTabAt(0).getText().toString());
        assertEquals("Music", tabs.getTabAt(2).getText().toString());

        activity.findViewById(R.id.pickButton).performClick();
        // The picker is started for a result, so receiveResult can route the reply to the fragment
        // that asked.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        Intent picked = new Intent();
        // newRawUri makes the first ClipData item and addItem adds the second, giving the two
        // picks counted in "Share(2)".
        picked.setClipData(ClipData.newRawUri(null, Uri.parse("content://media/external/images/media/7")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://media/external/images/media/9")));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("Share(2)", ((Button) activity.findViewById(R.id.shareButton)).getText().toString());

        assertShared(R.id.shareButton, "image/*");
        // Back clears the selection once; the next back leaves the tab.
        assertTrue(media.canShare());
        assertFalse(media.canShare());

        // Re-created (on rotation, say), each page comes back in its own mode.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The restored MediaFragment is the activity's first fragment, and index 1 among its
        // children is the videos page.
        Fragment videos = controller.get().getSupportFragmentManager().getFragments().get(0)
                .getChildFragmentManager().getFragments().get(1);
        assertEquals("Videos", ((Button) videos.getView().findViewById(R.id.pickButton)).getText().toString());
    }

    @Test
    public void imagesTabSharesPickedCameraAndOtherImages() throws IOException {
        // DCIM/Camera under Robolectric's external storage. An image there goes to the camera
        // grid, and the rest go to the other grid.
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data"});
        rows.addRow(new Object[]{1L, file(new File(camera, "beach.jpg"), 5000)});
        // Both rows outside Camera have real files, yet only one item is expected in the other
        // grid, so notes.txt is left out despite existing.
        rows.addRow(new Object[]{2L, file("screenshot.png", 5000)});
        rows.addRow(new Object[]{3L, file("notes.txt", 5000)});
        host(new ImagePickerFragment(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows);

        // The camera grid holds one date header and the camera image; the other grid the rest.
        RecyclerView cameraGrid = activity.findViewById(R.id.cameraGrid);
        // Two items are one date header plus the single camera image.
        assertEquals(2, listed(cameraGrid));
        assertEquals("Today (1)", ((SectionHeaderAdapter.HeaderViewHolder)
                cameraGrid.findViewHolderForAdapterPosition(0)).titleView.getText().toString());
        // Position 1 is the camera image, and together with the image picked on the other tab it
        // makes the two shared URIs.
        cameraGrid.findViewHolderForAdapterPosition(1).itemView.performClick();

        activity.findViewById(R.id.otherTab).performClick();
        RecyclerView otherGrid = activity.findViewById(R.id.otherGrid);
        assertEquals(1, listed(otherGrid));
        otherGrid.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertShared(R.id.confirmButton, "image/*");
    }

    @Test
    public void audioTabSharesPickedTracks() throws IOException {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "title", "artist", "_data", "duration"});
        // The 20,000-byte files pass the size limit, and the 100-byte one does not, giving two
        // listed tracks.
        rows.addRow(new Object[]{1L, "Morning", "Band", file("morning.mp3", 20000), 61000L});
        rows.addRow(new Object[]{2L, "Evening", "Band", file("evening.mp3", 20000), 62000L});
        // Files of 10 KB or less are not listed.
        rows.addRow(new Object[]{3L, "Jingle", "Band", file("jingle.mp3", 100), 1000L});
        host(new AudioListFragment(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, rows);

        RecyclerView list = activity.findViewById(R.id.recycler_view);
        assertEquals(2, listed(list));
        pickFirstTwoAndShare(list, R.id.share_button, "audio/*");
    }

    @Test
    public void videoTabSharesPickedVideos() throws IOException {
        MatrixCursor rows = new MatrixCursor(new String[]{"_id", "_data", "duration"});
        rows.addRow(new Object[]{1L, file("trip.mp4", 30000), 5000L});
        rows.addRow(new Object[]{2L, file("party.mp4", 30000), 6000L});
        // This path is in the folder but never written, so the missing file keeps the row off the
        // list.
        rows.addRow(new Object[]{3L, new File(folder.getRoot(), "gone.mp4").getPath(), 7000L});
        host(new VideoListFragment(), MediaStore.Video.Media.EXTERNAL_CONTENT_URI, rows);

        RecyclerView list = activity.findViewById(R.id.file_list);
        assertEquals(2, listed(list));
        pickFirstTwoAndShare(list, R.id.btn_next, "video/*");
    }

    /** The device's media store: answers a query on the given table with the given rows. */
    public static class MediaRows extends ContentProvider {
        /**
         * These are static so tests can set them before Robolectric creates the provider. They
         * persist across tests and classes, so every user sets both before registering.
         */
        public static Uri table;
        public static Cursor rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Equality is exact: a URI with an appended id or extra path gets null, not the rows.
            return uri.equals(table) ? rows : null;
        }

        @Override
        public boolean onCreate() {
            return true;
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
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private String file(String name, int size) throws IOException {
        // TemporaryFolder.newFile throws IOException when the name already exists in the folder.
        return file(folder.newFile(name), size);
    }

    private String file(File file, int size) throws IOException {
        // Writes size zero bytes. Only the length matters to the size filters, and the path is
        // returned for the _data column.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        }
        return file.getPath();
    }

    private void host(Fragment fragment, Uri table, MatrixCursor rows) {
        this.fragment = fragment;
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The statics are set before the provider is registered and the fragment committed,
        // because the fragment may query as soon as its view is created on commit.
        MediaRows.table = table;
        MediaRows.rows = rows;
        Robolectric.buildContentProvider(MediaRows.class).create(MediaStore.AUTHORITY);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, fragment).commitNow();
    }

    /** Waits for the tab's loader thread to post its list, then lays the list out. */
    private int listed(RecyclerView list) {
        // Polls up to 200 times at 10 ms, about 2 s, and stops as soon as the adapter has any
        // item. A list that stays empty costs the full wait and returns 0.
        for (int i = 0; i < 200 && list.getAdapter().getItemCount() == 0; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        View root = fragment.getView();
        // Without a measure and layout pass the RecyclerView binds no holders, and
        // findViewHolderForAdapterPosition would return null for the clicks that follow.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return list.getAdapter().getItemCount();
    }

    private void pickFirstTwoAndShare(RecyclerView list, int shareButton, String type) {
        // Both positions must already be laid out by listed().
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertShared(shareButton, type);
    }

    private void assertShared(int shareButton, String type) {
        activity.findViewById(shareButton).performClick();

        // getNextStartedActivity removes the intent it returns, so each call sees the next started
        // activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertNotNull(chooser);
        // The chooser carries the SEND_MULTIPLE intent under "shareIntent" and the URI list under
        // "uris".
        Intent send = chooser.getParcelableExtra("shareIntent");
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(type, send.getType());
        ArrayList<Uri> uris = chooser.getParcelableArrayListExtra("uris");
        assertEquals(2, uris.size());
        // Even tabs listing files by path must share content URIs, not file paths.
        assertEquals("content", uris.get(0).getScheme());
    }
}
