/*
 * Tests PickedFileFragment hosted in a plain activity, where the constructor flag picks its mode.
 * With false, the pick button opens ACTION_PICK_IMAGES, and a result of two ClipData items fills
 * the grid with two tiles plus a tile that reopens the picker. Clicking the first tile shows the
 * bottom bar, and sharing then starts MyShareChooserActivity with the second URI alone. The second
 * test checks that the flag set to true survives recreation, seen in the pick button's label.
 */
package photo.picker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PickedFileFragmentTest {

    /** From Android 13 the archive and document tabs hold what the user picked in the system picker. */
    @Test
    public void picksTwoDeselectsOneAndSharesTheOther() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The flag is false here, which is the mode whose pick intent is ACTION_PICK_IMAGES, as
        // asserted below.
        PickedFileFragment fragment = new PickedFileFragment(false);
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        View root = fragment.getView();

        root.findViewById(R.id.pick).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_PICK_IMAGES, pick.getAction());
        Uri first = Uri.parse("content://media/external/images/media/1");
        Uri second = Uri.parse("content://media/external/images/media/2");
        Intent picked = new Intent();
        picked.setClipData(ClipData.newRawUri(null, first));
        picked.getClipData().addItem(new ClipData.Item(second));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, picked);
        // Idling runs the grid updates that the result handling posts to the main looper.
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView grid = root.findViewById(R.id.recycler);
        // Measuring and laying out makes the grid create its child tiles, so they can be counted
        // and clicked.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Two picked tiles and the tile that reopens the picker.
        assertEquals(3, grid.getChildCount());
        // Tile 0 is the first picked URI. After this click only the second is shared, so picked
        // items start selected and the click deselects one.
        grid.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, root.findViewById(R.id.bottom_bar).getVisibility());

        root.findViewById(R.id.share).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MyShareChooserActivity.class.getName(), started.getComponent().getClassName());
        ArrayList<Uri> uris = started.getParcelableArrayListExtra("uris");
        assertEquals(1, uris.size());
        assertEquals(second, uris.get(0));
    }

    /** Re-created (on rotation, say), the documents tab stays a video picker. */
    @Test
    public void videoModeSurvivesRecreation() {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, new PickedFileFragment(true)).commitNow();
        // On recreate the framework rebuilds the fragment without this constructor argument, so
        // the video label checked below shows the mode was restored from saved state.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();

        AppCompatActivity activity = controller.get();
        Button pick = activity.getSupportFragmentManager().getFragments().get(0).getView().findViewById(R.id.pick);
        assertEquals(activity.getString(R.string.pick_videoinfo), pick.getText().toString());
    }
}
