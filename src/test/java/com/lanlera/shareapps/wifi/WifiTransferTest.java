package com.lanlera.shareapps.wifi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import android.view.View;

import com.lanlera.shareapps.BaseAdActivity.PendingShareData;
import com.lanlera.shareapps.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Random;

import app.share.FileUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiTransferTest.P2pManager.class)
public class WifiTransferTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void senderSendsTwoFilesIntoTheReceivedFolderAndBothShowSuccess() throws Exception {
        byte[][] bytes = {new byte[70_000], new byte[3_000]};
        String[] names = {"trip photos.zip", "wifi notes.txt"};
        ArrayList<Uri> selected = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            new Random(i).nextBytes(bytes[i]);
            File file = new File(tmp.getRoot(), names[i]);
            Files.write(file.toPath(), bytes[i]);
            selected.add(Uri.fromFile(file));
        }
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
        fragment(receiver).onConnectionInfoAvailable(owner);
        Thread.sleep(1500); // the receiver's server socket is listening by then
        WifiP2pInfo member = new WifiP2pInfo(owner);
        member.isGroupOwner = false;
        fragment(sender).onConnectionInfoAvailable(member);

        View senderDone = sender.findViewById(R.id.finished_layout);
        View receiverDone = receiver.findViewById(R.id.finished_layout);
        for (int i = 0; i < 200 && (senderDone.getVisibility() != View.VISIBLE || receiverDone.getVisibility() != View.VISIBLE); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertEquals(View.VISIBLE, senderDone.getVisibility());
        assertEquals(View.VISIBLE, receiverDone.getVisibility());
        File received = new File(FileUtils.getCategoryPath(FileUtils.FileCategory.FILES));
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(bytes[i], Files.readAllBytes(new File(received, names[i]).toPath()));
        }
    }

    private static WifiMainFragment fragment(WifiMainActivity activity) {
        return (WifiMainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Robolectric's P2P manager, also answering the cancel and stop calls made on disconnect. */
    @Implements(WifiP2pManager.class)
    public static class P2pManager extends ShadowWifiP2pManager {
        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }

        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
            listener.onSuccess();
        }
    }
}
