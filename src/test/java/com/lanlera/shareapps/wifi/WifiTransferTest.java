/*
 * Runs a whole Wi-Fi Direct file transfer between two WifiMainActivity screens in one Robolectric
 * process, and also checks the receive screen's waiting animation. transfer() puts the selected
 * URIs in PendingShareData's second list and builds a sender and a receiver, which the
 * "isReceiveFile" extra selects. It then hands each screen's fragment a hand-made WifiP2pInfo, so
 * the receiver serves on the loopback address and the sender connects to it. It pumps the main
 * looper until both screens show their finished layout, and the tests then compare the received
 * bytes and result texts. The nested P2pManager shadow is installed through @Config for every test
 * here.
 */
package com.lanlera.shareapps.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.MatrixCursor;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlera.shareapps.BaseAdActivity.PendingShareData;
import com.lanlera.shareapps.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import app.share.AppUtils;
import app.share.FileUtils;
import media.MediaTabsTest.MediaRows;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTransferTest.P2pManager.class)
public class WifiTransferTest {
    /**
     * Each test gets a fresh folder for its source files. Received files land in the FILES
     * category path instead, so they are read back from there.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void senderSendsTwoFilesIntoTheReceivedFolderAndBothShowSuccess() throws Exception {
        // Two files of clearly different size, 70,000 and 3,000 bytes, so one transfer carries
        // both a large and a small payload.
        byte[][] bytes = {new byte[70_000], new byte[3_000]};
        String[] names = {"trip photos.zip", "wifi notes.txt"};
        ArrayList<Uri> selected = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            // Seeding Random with the loop index fills each file with the same content on every
            // run.
            new Random(i).nextBytes(bytes[i]);
            File file = new File(tmp.getRoot(), names[i]);
            Files.write(file.toPath(), bytes[i]);
            selected.add(Uri.fromFile(file));
        }
        transfer(selected);
        // Received files are looked up by their original names, so the display name of each file
        // must survive the transfer unchanged.
        File received = new File(FileUtils.getCategoryPath(FileUtils.FileCategory.FILES));
        for (int i = 0; i < 2; i++) {
            // A byte-for-byte comparison, so a truncated, padded or swapped file fails here.
            assertArrayEquals(bytes[i], Files.readAllBytes(new File(received, names[i]).toPath()));
        }
    }

    @Test
    public void smallFileAndContentUriWhoseStreamTricklesArriveWholeAndCountOnce() throws Exception {
        // 600 + 5,000 = 5,600 bytes, the total that both result texts are checked against below.
        byte[] small = new byte[600];
        byte[] clip = new byte[5_000];
        new Random(2).nextBytes(small);
        new Random(3).nextBytes(clip);
        File smallFile = new File(tmp.getRoot(), "short note.txt");
        File clipFile = new File(tmp.getRoot(), "long note.txt");
        Files.write(smallFile.toPath(), small);
        Files.write(clipFile.toPath(), clip);
        // A media item picked from the gallery: the store knows its file, and its stream comes in
        // two pieces, so available() is only the first.
        Uri media = Uri.parse("content://media/external/file/7");
        // The content URI ends only in an id. The name "long note.txt" expected on the receiving
        // side therefore has to come from the DATA path in this row.
        MatrixCursor row = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        row.addRow(new Object[] {7, clipFile.getPath()});
        Robolectric.setupContentProvider(MediaRows.class, "media");
        // MediaRows answers only a query on exactly this URI, and returns this cursor for it.
        MediaRows.table = media;
        MediaRows.rows = row;
        // A read that stops after the first stream would deliver 2,000 of the 5,000 bytes, and the
        // array comparison below would catch it.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(media,
                new SequenceInputStream(new ByteArrayInputStream(clip, 0, 2_000), new ByteArrayInputStream(clip, 2_000, 3_000)));
        ArrayList<Uri> selected = new ArrayList<>();
        selected.add(Uri.fromFile(smallFile));
        selected.add(media);

        WifiMainActivity[] both = transfer(selected);
        File received = new File(FileUtils.getCategoryPath(FileUtils.FileCategory.FILES));
        assertArrayEquals(small, Files.readAllBytes(new File(received, "short note.txt").toPath()));
        assertArrayEquals(clip, Files.readAllBytes(new File(received, "long note.txt").toPath()));
        // Both screens must report 5,600 bytes in 2 files. Counting the content URI twice, or
        // counting it only by its first piece, would change these texts.
        String total = AppUtils.formatFileSize(5_600);
        assertEquals(both[0].getString(R.string.transferred_send, total, 2),
                ((TextView) both[0].findViewById(R.id.result_text)).getText().toString());
        assertEquals(both[1].getString(R.string.transferred_receive2, total, 2),
                ((TextView) both[1].findViewById(R.id.result_text)).getText().toString());
    }

    @Test
    public void closedScreenStopsItsWaitingAnimation() {
        Intent receive = new Intent(RuntimeEnvironment.getApplication(), WifiMainActivity.class).putExtra("isReceiveFile", true);
        ActivityController<WifiMainActivity> screen = Robolectric.buildActivity(WifiMainActivity.class, receive).setup();
        ViewGroup status = screen.get().findViewById(R.id.indeterminated_progress_content);
        // The waiting message sits in the last child of the progress container.
        TextView waiting = status.getChildAt(status.getChildCount() - 1).findViewById(R.id.message);
        // The screen is driven through pause, stop and destroy before its text is sampled.
        screen.pause().stop().destroy();
        String shown = waiting.getText().toString();
        // Two seconds of main-looper time would run any animation step still posted, so an
        // unchanged text means the updates ended with the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(shown, waiting.getText().toString());
    }

    /** Runs a transfer of the selected files from a sender to a receiver and waits for both to finish. */
    private static WifiMainActivity[] transfer(ArrayList<Uri> selected) throws Exception {
        // This must be set before the sender is built. Both callers pass exactly two URIs, which
        // is why the title below reads "2 selected".
        PendingShareData.setSecondList(selected);
        // The sender takes the pending list as it starts.
        WifiMainActivity sender = Robolectric.buildActivity(WifiMainActivity.class).setup().get();
        Intent receive = new Intent(RuntimeEnvironment.getApplication(), WifiMainActivity.class).putExtra("isReceiveFile", true);
        WifiMainActivity receiver = Robolectric.buildActivity(WifiMainActivity.class, receive).setup().get();
        assertEquals("2 selected", sender.getTitle().toString());

        // What the Wi-Fi Direct framework reports once the group forms: the receiver asked to own
        // it, so it serves and the sender connects to the owner's address.
        WifiP2pInfo owner = new WifiP2pInfo();
        owner.groupFormed = true;
        owner.isGroupOwner = true;
        owner.groupOwnerAddress = InetAddress.getLoopbackAddress();
        // The receiver is fed first, so it is the serving side before the sender tries to connect.
        fragment(receiver).onConnectionInfoAvailable(owner);
        Thread.sleep(1500); // the receiver's server socket is listening by then
        // The copy keeps groupFormed and the owner address. Only isGroupOwner is flipped, so the
        // sender acts as a member that connects to the owner.
        WifiP2pInfo member = new WifiP2pInfo(owner);
        member.isGroupOwner = false;
        fragment(sender).onConnectionInfoAvailable(member);

        View senderDone = sender.findViewById(R.id.finished_layout);
        View receiverDone = receiver.findViewById(R.id.finished_layout);
        // The socket work runs on real threads in real time, while their UI updates run only when
        // the looper is idled. So each round sleeps 50 ms and then advances 500 ms of looper time,
        // for at most 200 rounds, about 10 s of real waiting.
        for (int i = 0; i < 200 && (senderDone.getVisibility() != View.VISIBLE || receiverDone.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // If the loop ran out of rounds, these assertions fail with the screen that never
        // finished.
        assertEquals(View.VISIBLE, senderDone.getVisibility());
        assertEquals(View.VISIBLE, receiverDone.getVisibility());
        // The order is sender then receiver, which callers read as both[0] and both[1].
        return new WifiMainActivity[] {sender, receiver};
    }

    private static WifiMainFragment fragment(WifiMainActivity activity) {
        // The cast expects the screen's container to hold a WifiMainFragment.
        return (WifiMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Robolectric's P2P manager, also answering the cancel and stop calls made on disconnect. */
    @Implements(WifiP2pManager.class)
    public static class P2pManager extends ShadowWifiP2pManager {
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            // Reports success at once on the calling thread, so disconnect code waiting on this
            // callback carries on within the test.
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }
    }
}
