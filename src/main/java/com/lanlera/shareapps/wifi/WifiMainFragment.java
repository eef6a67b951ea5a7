/*
 * Runs one side of a peer-to-peer file transfer over a local network and drives the screen that
 * shows it. A connection is sought in three ways: as a socket server when this device's hotspot is
 * on, as a quick client to the Wi-Fi network's DHCP server address, or through Wi-Fi Direct
 * discovery, where the group owner serves and the other member connects as a client. Once a socket
 * is up, a background task exchanges profile names and then sends or receives files. It posts
 * progress and file-change messages to a main-thread handler that updates the list and the
 * counters. The state field decides which platform callbacks and retries still act, and the finish
 * message leads to a summary, an error dialog or a retry dialog.
 */
package com.lanlera.shareapps.wifi;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.InterstitialCache;
import com.lanlera.shareapps.BaseAdActivity;
import com.lanlera.shareapps.BaseImageLoadingFragment;
import com.lanlera.shareapps.EditProfileActivity;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.views.SuccessTickView;
import com.skyfishjy.library.RippleBackground;

import org.greenrobot.eventbus.EventBus;

import model.FileItem;

import app.settings.AppSettings;

import receiver.WifiStateReceiver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import app.filebrowser.FileBrowserFragment;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import app.share.AnalyticsTracker;
import app.share.ThreadPoolTask;
import app.share.AppUtils;
import app.share.DebugLog;
import app.share.FileUtils;

/**
 * Fragment for the transfer dialog.
 */
public class WifiMainFragment extends BaseImageLoadingFragment implements
		WifiP2pManager.PeerListListener, WifiP2pManager.ConnectionInfoListener{
    private static final String WIFI_DIRECT_TAG = "wifidirect";
    /**
     * Fixed TCP port: ServerTask listens on it and ClientTask dials it, whether the host came from
     * Wi-Fi Direct or from the DHCP server address, so both devices must use the same value.
     */
    private static final int PORT = 48798;

    /**
     * Application context set in onCreate; background tasks, receiver registration and settings
     * queries use it instead of the activity.
     */
    private Context appContext;
    private AppSettings userProfile;
    private Bitmap defaultBitmap;

    /**
     * Socket tasks currently running. Each start adds its task, each task removes itself in
     * onTaskFinished, and onDestroy cancels whatever is still listed.
     */
    private List asyncTasks = new ArrayList();

	private enum TransferState {
		InitState,
		DiscoverPeers,
		Connecting,
		WaitingForConnect,
		Connected,
		Transfer,
		Disconnected
	}
    /**
     * Connection phase. Callbacks, handler messages and dialog actions change it; the socket
     * tasks' background work never does. Most callbacks check it before acting, so late or
     * repeated events do nothing once a later phase is reached.
     */
    private TransferState state = TransferState.InitState;

	private WifiP2pManager p2pManager;
    private WifiP2pManager.Channel p2pChannel;
	private String peerName;
	/**
	 * Set by the socket task from the peer's profile code before it posts MSG_PEER_NAME.
	 */
	private int peerType; // avatar index of the peer
    private String mimeType; // type of the shared files
	/**
	 * Last value passed to onWifiP2pChanged; restartConnection and startDiscovery only start Wi-Fi
	 * Direct discovery while it is true.
	 */
	private boolean isWifiP2pEnabled;

	private RippleBackground rippleView; // rotating ripple
	/**
	 * Read from the arguments in onCreate. It picks receiveFiles or sendFiles in both socket
	 * tasks, raises the group owner intent in connectToDevice, and switches texts and the
	 * indicator direction.
	 */
	private boolean receiveMode = false;
    private View connectingRing;

    // transfer process
    protected LinearLayout contentLayout; // root layout
    protected LinearLayout statusContainer; //loading indicator
    protected LinearLayout discoverLayout; // discover mode
    protected LinearLayout transferLayout; // transfer mode
    protected LinearLayout completeLayout; // complete mode

    // discover mode
    protected LinearLayout headerLayout; // guide panel
    protected View progressIndicator;
    protected TextView hintText; // hint text
    protected TextView countText; // file counter

    // transfer mode
    protected TextView transferredText; // transferred text
    protected RecyclerView fileList; // file list
    private FileListAdapter fileAdapter;

    // transfer complete mode
    protected Button actionButton; // Done button
    protected TextView resultText; // transfer summary

    //transfer background
    protected ImageView localAvatar;
    protected TextView localNameText;
    protected LinearLayout leftPanel;
    protected ImageView localAvatarCompact;
    protected TextView localNameCompact;
    protected LinearLayout rightPanel;
    protected ImageView peerAvatar;
    protected TextView peerNameText;


    // Hotspot server address and connected peer address
    private String serverAddress;
    /**
     * Host that a ClientTask actually connected to; a quick task reports its result only when this
     * equals serverAddress.
     */
    private String connectedPeerAddress;
    /**
     * Uris from the activity's selection. sendFiles announces its size as the file count and stops
     * early at the first null entry.
     */
    private List sharedUris; // Sending files
    /**
     * Latest Wi-Fi Direct peer list, replaced on every onPeersAvailable; only its first entry is
     * ever connected to.
     */
    private List peerDevices = new ArrayList();
    /**
     * FileItems in the order the files started, newest first, because MSG_FILE_CHANGED inserts at
     * index 0; progress messages therefore update index 0.
     */
    private List transferItems = new ArrayList();
    /**
     * Bytes of the files whose final progress value reached their size, summed by the
     * MSG_TRANSFER_PROGRESS branch and shown in the finish summary. The local totalBytes inside
     * the socket methods is a separate per-file counter.
     */
    private long totalBytes; // result

    /**
     * Slides progressIndicator across the transfer panel without end; created in
     * showTransferLayout and ended in showTransferFinished.
     */
    ValueAnimator progressAnimator;
	/**
	 * Message codes for uiHandler. The socket tasks run off the main thread, so they post these
	 * messages instead of touching views.
	 */
	private static final int MSG_STATUS_UPDATE = 0;
	private static final int MSG_TRANSFER_PROGRESS = 1;
    private static final int MSG_TRANSFER_FINISH = 2;
	private static final int MSG_FILE_CHANGED = 3;
    private static final int MSG_PEER_NAME = 4;
	private static final int MSG_SHOW_TRANSFER_LAYOUT = 5;
    private static final int MSG_QUICK_CONNECT = 6;

    /**
     * Actions are added once in onCreate; each onResume registers a new receiver with this filter
     * and onPause unregisters it.
     */
    private IntentFilter wifiIntentFilter = new IntentFilter();
    private BroadcastReceiver wifiReceiver;
    /**
     * Kept so that checkPermissions can dismiss an open dialog before it shows another one.
     */
    private AlertDialog permissionDialog;
    private AlertDialog locationDialog;
    /**
     * Set once the location dialog has been shown. After that, checkPermissions asks for the
     * permission directly, and onWifiEnabledChanged stops rechecking.
     */
    private boolean locationRequested = false;
    /**
     * Limits the NEARBY_WIFI_DEVICES request to one per fragment instance.
     */
    private boolean nearbyPermissionRequested;
	/*  Handles status updates, transfer progress, finished transfers,
		file item changes, quick connect retries, peer info and
		the transfer layout */
    private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

            // Status ticker: appends a dot every 400 ms and goes back to the base text after three
            // dots, e.g. Waiting, Waiting., Waiting.., Waiting..., Waiting. The base text is the
            // view's tag, set in showStatus.
            if (msg.what == MSG_STATUS_UPDATE) {
                // Loading indicator
                TextView textView = statusView.findViewById(R.id.message);
                String message = textView.getText().toString();
                String origin = (String)statusView.getTag();

                if ((message.length() - origin.length()) >= 3) {
                    textView.setText(origin);
                } else {
                    textView.setText(message + ".");
                }
                // Reschedules itself. showStatus removes pending ticks before it starts a new
                // ticker, and onDestroy clears them all.
                uiHandler.sendEmptyMessageDelayed(MSG_STATUS_UPDATE, 400);
            } else if (msg.what == MSG_TRANSFER_PROGRESS) {
				// Transferring progress
				FileListAdapter.ViewHolder holder = (FileListAdapter.ViewHolder)fileList.findViewHolderForAdapterPosition(0);
				// The top row shows the file in progress. Its holder is null when the list has not
				// laid that row out, and then only the model and the total text change.
				Long value = (Long)msg.obj;
				boolean counted = false; // this file's final count came before and is in totalBytes
				if (transferItems.size() > 0) {
					long size = ((FileItem)transferItems.get(0)).size;
					// Read before transferred is overwritten, so it tells whether an earlier final
					// message already added this file's size to totalBytes.
					counted = ((FileItem)transferItems.get(0)).transferred == size;
					((FileItem)transferItems.get(0)).transferred = value;
					if (holder != null) {
						holder.progressText.setText(AppUtils.formatFileSize(value) + "/" + AppUtils.formatFileSize(size));
						if (size > 0) {
							// Multiplies before dividing, in long arithmetic: 300 of 1200 bytes
							// gives 30000 / 1200 = 25. A zero-size file would divide by zero, so
							// it is shown as 100.
							holder.progressBar.setProgress((int)((value * 100) / size));
						} else {
							holder.progressBar.setProgress(100);
						}
					}
				}

                // update bottom text
				transferredText.setText(AppUtils.formatFileSize(counted ? totalBytes : totalBytes + value));
				// Example with a 500-byte file that gets progress 200, 500 and then a second 500
				// from the final post. The first 500 finds transferred 200, so it shows totalBytes
				// + 500 and adds 500. The repeat finds transferred equal to size, so it shows
				// totalBytes alone and adds nothing.
				if (value == ((FileItem)transferItems.get(0)).size && !counted) {
					totalBytes += value;
				}
			} else if (msg.what == MSG_FILE_CHANGED) {
				// Changing file item
				int index = msg.arg1;
				// arg1 is the zero-based file index and arg2 the file count, so index 2 of 5 is
				// shown as (3/5).
				int count = msg.arg2;
				FileItem item = (FileItem)msg.obj;
				// The newest item goes to the top, which keeps the file in progress at position 0
				// for the progress branch.
				transferItems.add(0, item);
				fileAdapter.notifyDataSetChanged();

                // scroll to the top
				fileList.scrollToPosition(0);
                countText.setText("(" + (index + 1) + "/" + count + ")");

            } else if (msg.what == MSG_TRANSFER_FINISH) {
                // Finishing transfer
                int successCode = msg.arg1;
                // arg1 is the task's successFlag (0 on failure) and arg2 its timedOut flag (1
                // after a socket timeout).
                int socketTimeout = msg.arg2;
                // Only a task that reached the file phase gets the finish or error screen. A task
                // that ends earlier, such as a server whose accept timed out, can only lead to the
                // retry dialog, and only after a timeout.
                if (state == TransferState.Transfer) {
                    if (fileAdapter != null)
                        fileAdapter.notifyDataSetChanged();

					// Track a successful transfer
                    if (successCode != 0)
                        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.wifiShareFinishedEvent);

					if (successCode == 0) {
						// Show error dialog
						showErrorDialog();
					} else {
						// Show finish dialog
						showTransferFinished();
					}
				} else {
					//socket error, try again
					if (socketTimeout != 0) {
                        AnalyticsTracker.getInstance(appContext).logEvent(AnalyticsTracker.wifiShareTimeoutEvent);

						showRetryDialog();
					}
				}
			} else if (msg.what == MSG_PEER_NAME) {
                // Transferring peer name
				peerNameText.setText(peerName);
				// The message carries no data; it uses the peerName and peerType fields that the
				// socket task set before posting.
				peerAvatar.setImageResource(EditProfileActivity.getAvatarResource(peerType));
            } else if (msg.what == MSG_SHOW_TRANSFER_LAYOUT) {
				// Changing layout
				if (state != TransferState.Transfer) {
					// Each socket method posts this once; the check keeps the layout animation to
					// a single run even if another task also gets that far.
					state = TransferState.Transfer;
                    showTransferLayout();
				}
			} else if (msg.what == MSG_QUICK_CONNECT) {
				// Quick-connect retry: waits 5 s, then dials the DHCP server again only while no
				// other connection has started. A failed quick attempt posts this message again,
				// so retries repeat until the state moves on; onDestroy removes any pending retry.
				uiHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (state == TransferState.InitState ||
								state == TransferState.DiscoverPeers) {
							connectToHotspotServer();
						}
					}
				},5000);
			}
		}
	};

    /**
     * Reports a VPN by looking for an interface that is up, has addresses and is named tun0 or
     * ppp0, and can toast not_allowed. Any error while listing interfaces counts as no VPN.
     * connectToHotspotServer skips the quick connect when this returns true.
     */
    public static boolean isVpnActive(Context context, boolean showToast) {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            if (networkInterfaces == null) {
                return false;
            }
            List<NetworkInterface> netNames = Collections.list(networkInterfaces);
            for (final NetworkInterface netInt : netNames) {
                if(netInt.isUp() && netInt.getInterfaceAddresses().size() != 0){
                    Log.d(WIFI_DIRECT_TAG,"isVpnUsed() NetworkInterface Name: "+netInt.getName());
                    if ("tun0".equals(netInt.getName())
                            || "ppp0".equals(netInt.getName())) {
                        if (showToast)
                            Toast.makeText(context, R.string.not_allowed,Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * True only when an active network exists and is of Wi-Fi type; with no active network it
     * returns false.
     */
    public static boolean isWifiConnected(Context context) {
            ConnectivityManager manage = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manage.getActiveNetworkInfo();
            return (networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI);
    }
    /**
     * Calls WifiManager's hidden isWifiApEnabled method through reflection; if the method is
     * missing, inaccessible or throws, the hotspot is treated as off.
     */
    public static boolean isHotspotOn(Context context) {

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            Method method = wifiManager.getClass().getDeclaredMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (boolean)method.invoke(wifiManager);
        }
        catch (Throwable ignored) {}
        return false;
    }

    /**
     * Reads the system location mode. If the setting cannot be found, location counts as enabled,
     * so no location dialog is shown for that reason.
     */
    private boolean isLocationDisabled() {
        try {
            // Location services switched off
            int mode = Settings.Secure.getInt(
                    appContext.getContentResolver(),
                    Settings.Secure.LOCATION_MODE);
            return mode == Settings.Secure.LOCATION_MODE_OFF;
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Socket client task
     */
    private class ClientTask extends SocketTask {
        private String hostAddress;
        private boolean quickConnect;
        private Socket clientSocket;

        /**
         * hostAddress is the peer or hotspot server to dial. quick marks a speculative hotspot
         * attempt: it uses a 5 s connect timeout, retries through MSG_QUICK_CONNECT on some
         * failures, and reports its result only in one case. A non-quick task comes from Wi-Fi
         * Direct and reports to the handler when it finishes.
         */
        public ClientTask(String address, boolean quick) {
            hostAddress = address;
            quickConnect = quick;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                DebugLog.logWithTag("SocketClientTask", "connect:" + hostAddress + ":" + PORT);
                // The 60 s read timeout applies to every later read on this socket, so a peer that
                // stays silent for a minute ends the transfer with SocketTimeoutException.
                // bind(null) picks any free local port.
                clientSocket = new Socket();
                clientSocket.setSoTimeout(60000); //timeout 60s
                clientSocket.bind(null);
                clientSocket.connect((new InetSocketAddress(hostAddress, PORT)),
                        (quickConnect ? 5000 : 60000));

                // Recorded only after connect succeeds, so that onTaskFinished can tell whether
                // this quick attempt reached the hotspot server.
                connectedPeerAddress = hostAddress;
                if (receiveMode) {
                    receiveFiles(clientSocket);
                } else {
                    sendFiles(clientSocket);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // A refused, timed-out or cut-off quick attempt schedules another attempt and does
                // not flag a timeout. Other IO errors end quick connecting without a retry.
                if (quickConnect) {
                    if (e instanceof ConnectException ||
                            e instanceof SocketTimeoutException ||
                            e instanceof EOFException) {
                        uiHandler.sendEmptyMessage(MSG_QUICK_CONNECT);
                    }
                } else {
                    // A non-quick timeout sets timedOut, so the finish message can offer the retry
                    // dialog.
                    if (e instanceof SocketTimeoutException) {
                        timedOut = 1;
                    }
                }
                // Any IO failure marks the task as failed, whether it happened while connecting or
                // during the transfer.
                successFlag = 0;
            } finally {
                try {
                    if (clientSocket != null) {
                        clientSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskFinished(result);
        }

        /**
         * Runs on the main thread after the background work. A quick task reports only when the
         * transfer phase was reached through its own connection to the hotspot server; otherwise
         * it stays silent.
         */
        protected void onTaskFinished(Void result) {
            asyncTasks.remove(this);
            if (!quickConnect) {
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_FINISH, successFlag, timedOut));
            } else {
                if (state == TransferState.Transfer) {
                    if (connectedPeerAddress != null && serverAddress != null &&
                            connectedPeerAddress.equals(serverAddress))
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_FINISH, successFlag, timedOut));
                }
            }
        }

        /**
         * Closing the socket makes a blocked connect or read fail at once, so cancel(true) from
         * onDestroy does not wait out the 60 s timeouts.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (clientSocket != null) {
                try {
                    clientSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Socket server task
     */
    private class ServerTask extends SocketTask {
        /**
         * Listens for one peer. It starts when the hotspot is on or when this device is the Wi-Fi
         * Direct group owner, and it reports its result to the handler when it finishes.
         */
        private ServerSocket serverSocket;
        private Socket peerSocket;

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // accept waits at most 60 s. Without a peer it throws SocketTimeoutException,
                // which sets timedOut and leads to the retry dialog if the transfer phase was
                // never reached.
                serverSocket = new ServerSocket(PORT);
                serverSocket.setSoTimeout(60000);

                peerSocket = serverSocket.accept();
                if (receiveMode) {
                    receiveFiles(peerSocket);
                } else {
                    sendFiles(peerSocket);
                }
            } catch (IOException e) {
                e.printStackTrace();
                successFlag = 0;
                if (e instanceof SocketTimeoutException) {
                    timedOut = 1;
                }
            } finally {
                try {
                    if (peerSocket != null) {
                        peerSocket.close();
                    }
                    if (serverSocket != null) {
                        serverSocket.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            onTaskFinished(result);
        }

        /**
         * Unlike a quick ClientTask, the server reports in every case, since the handler itself
         * decides between finish, error and retry.
         */
        protected void onTaskFinished(Void result) {
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_FINISH, successFlag, timedOut));
            asyncTasks.remove(this);
        }

        /**
         * Closing the listening socket makes a pending accept fail, which ends the task on cancel.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * Base class for sending and receiving
     */
    protected abstract class SocketTask extends ThreadPoolTask<Void, Void, Void> {
        /**
         * Set to 1 only for a SocketTimeoutException; sent as arg2 of MSG_TRANSFER_FINISH.
         */
        protected int timedOut = 0;
        /**
         * Starts as success and is cleared on any failure; sent as arg1 of MSG_TRANSFER_FINISH.
         */
        protected int successFlag = 1;

        /**
         * Receiver side of the closing handshake: after the last file it writes the int 1, so the
         * sender knows everything arrived. Write errors are only logged.
         */
        private void sendAck(DataOutputStream dos) {
            try {
                dos.writeInt(1);
                dos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        /**
         * Compares canonical paths, which resolve .. and symlinks, and adds a trailing separator
         * so that a sibling sharing the prefix is rejected. With folder /data/files,
         * /data/files/a.txt passes, but /data/files2/a.txt and /data/files/../x do not.
         */
        private boolean isInsideFolder(File folder, File file) throws IOException {
            String folderPath = folder.getCanonicalPath();
            if (!folderPath.endsWith(File.separator)) {
                folderPath = folderPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(folderPath);
        }

        /**
         * Sender side of the handshake: blocks until the receiver's int arrives (its value is not
         * checked), then closes the input stream, which also closes the socket. Errors, including
         * the 60 s read timeout, are only logged.
         */
        private void readAckAndClose(Socket socket) {
            try {
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                DataInputStream dis = new DataInputStream(bis);
                int ack = dis.readInt();
                dis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Receiving order on the wire: int file count, the peer's UTF name and int code; then this
         * side answers with its own name and its code plus 1000. Then, for each file, a long
         * length, a UTF name and exactly that many bytes. Finally one ack int is written. Any
         * IOException, including the path checks below, aborts the whole transfer.
         */
        protected void receiveFiles(Socket socket) throws IOException {
            DataOutputStream dos = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            DataInputStream dis = new DataInputStream(bis);
            byte buffer[] = new byte[1024];
            int count;
            File files[];
            // Read first because the sender writes the count first; the count is validated only
            // after the name and code have been read.
            int fileCount = dis.readInt();
            uiHandler.sendEmptyMessage(MSG_SHOW_TRANSFER_LAYOUT);

            //Receive peer name
            peerName = dis.readUTF();
            // Codes of 1000 and above carry the avatar index plus 1000, e.g. 1003 gives 3; smaller
            // codes are taken as they are. sendFiles also uses the 1000 mark to decide how it
            // names files.
            int peerCode = dis.readInt();
            if (peerCode < 1000) {
                peerType = peerCode;
            } else {
                peerType = peerCode - 1000; //custom version
            }
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PEER_NAME));

            if (fileCount < 0 || fileCount > 100000) {
                // A negative count, or one too large to hold, is a broken stream, not a crash here
                throw new IOException("Invalid file count: " + fileCount);
            }
            files = new File[fileCount];
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "peerName="+peerName);

            //Send my peer name
            dos.writeUTF(AppSettings.getInstance(appContext).getDefaultProfileName());
            // Adding 1000 marks this side as using the same code scheme, which the sender checks
            // before it sends storage-relative paths.
            dos.writeInt(AppSettings.getInstance(appContext).getProfileId() + 1000);
            dos.flush();
            DebugLog.logWithTag(WIFI_DIRECT_TAG,"send My PeerName");

            // Cancelling stops between files, not in the middle of one.
            for (int i = 0; i < fileCount && !isCancelled(); i++) {
                //Start receiving
                long totalFileLength = dis.readLong();
                String filePath = dis.readUTF(); //relative file name

                // A leading separator means the sender sent a path below its storage root. It is
                // rebuilt under the FILES category folder with its subfolders, e.g.
                // /Download/a.bin goes to the files folder's Download/a.bin.
                if (filePath.startsWith(File.separator)) {
                    // path relative to the files folder
                    String filesFolderPath = FileUtils.getCategoryPath(FileUtils.FileCategory.FILES);
                    File filesFolder = new File(filesFolderPath);
                    File tempFile = new File(filesFolderPath, filePath);
                    // Checked before mkdirs, so a name containing .. cannot create folders outside
                    // the files folder.
                    if (!isInsideFolder(filesFolder, tempFile)) {
                        throw new IOException("Invalid file path: " + filePath);
                    }
                    File dataFolder = tempFile.getParentFile();
                    dataFolder.mkdirs();
                    // uniqueFileName keeps an existing file in the target folder from being
                    // overwritten. The result is checked again because the final name can differ
                    // from the requested one.
                    String newName = FileUtils.uniqueFileName(dataFolder, tempFile.getName());
                    files[i] = new File(dataFolder, newName);
                    if (!isInsideFolder(filesFolder, files[i])) {
                        throw new IOException("Invalid file path: " + filePath);
                    }
                } else {
                    // A bare name is stored in the category folder that FileUtils picks from that
                    // name.
                    File destFolder = new File(FileUtils.getCategoryPath(FileUtils.getFileCategory(filePath)));
                    String newName = FileUtils.uniqueFileName(destFolder, filePath);
                    files[i] = new File(destFolder, newName);
                    if (!isInsideFolder(destFolder, files[i])) {
                        throw new IOException("Invalid file path: " + filePath);
                    }
                }

                // Handed to the handler, which inserts it into the list before any bytes arrive,
                // so the progress messages for this file have a row to update.
                FileItem changeEvent = new FileItem();
                changeEvent.name = files[i].getName();
                changeEvent.size = totalFileLength;
                changeEvent.path = files[i].getPath();
                changeEvent.uri = Uri.fromFile(files[i]);

                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_FILE_CHANGED, i, fileCount, changeEvent));

                FileOutputStream fos = new FileOutputStream(files[i]);
                BufferedOutputStream bos = new BufferedOutputStream(fos);

                // Per-file counters. This totalBytes shadows the fragment field, which only the
                // handler updates.
                int receivedBytes = 0;
                long totalBytes = 0;
                long lastTime = 0;

                while (totalBytes < totalFileLength) {
                    // Reads at most the bytes still owed for this file, so the next file's header
                    // is never consumed: a 2500-byte file takes reads of up to 1024, 1024 and then
                    // 452 bytes.
                    if ((totalFileLength - totalBytes) >= buffer.length) {
                        // A read of 0 just loops again; -1 means the stream ended before the
                        // announced length.
                        if ((count = bis.read(buffer)) > 0) {
                            receivedBytes = count;
                            totalBytes += receivedBytes;
                            bos.write(buffer, 0, receivedBytes);
                        } else if (count < 0) {
                            // The peer closed the connection before the file was complete
                            throw new EOFException();
                        }
                    } else {
                        // When the rest of file is less than the buffer size
                        int remainBytes = (int)(totalFileLength - totalBytes);
                        if (remainBytes > 0 && remainBytes < buffer.length) {
                            if ((count = bis.read(buffer, 0, remainBytes)) > 0) {
                            receivedBytes = count;
                            totalBytes += receivedBytes;
                            bos.write(buffer, 0, receivedBytes);
                            } else if (count < 0) {
                                throw new EOFException();
                            }
                        }
                    }
                    // Progress is posted at most about every 100 ms, to keep the message queue
                    // small; lastTime starts at 0, so the first chunk always posts.
                    if (System.currentTimeMillis() - lastTime > 100) {
                        lastTime = System.currentTimeMillis();
                        uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_PROGRESS, totalBytes));
                    }
                }

                // Show the status when the transfer has finished
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_PROGRESS, totalBytes));
                // Closing flushes the buffered file. The exact-total post just before it lets the
                // row reach 100% even when the last chunk fell inside the 100 ms window, and the
                // handler's counted check keeps a repeated value from being added twice.
                bos.close();

                // Let the media scanner index the received file
                MediaScannerConnection.scanFile(appContext, new String[]{files[i].getAbsolutePath()}, null, null);
            }

            // End ack
            sendAck(dos);

            dos.close();
            dis.close();
        }
        /**
         * Sending order on the wire: int file count, then this device's name and its code plus
         * 1000; then it reads the peer's name and code. Then, for each file, a long length, a UTF
         * name and the bytes; finally it waits for the receiver's ack. A source that cannot be
         * opened ends sending as a failure after the ack wait; a read or write error is rethrown
         * to the task.
         */
        protected void sendFiles(Socket socket) throws IOException {
            OutputStream os = socket.getOutputStream();
            BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
            DataInputStream dis = new DataInputStream(bis);
            BufferedOutputStream bos = new BufferedOutputStream(os);
            DataOutputStream dos = new DataOutputStream(bos);
            byte buffer[] = new byte[1024];
            int count;
            // The count is the full list size, even when a null entry stops the loop early.
            dos.writeInt(sharedUris.size());

            //send host name
            dos.writeUTF(AppSettings.getInstance(appContext).getDefaultProfileName());
            dos.writeInt(AppSettings.getInstance(appContext).getProfileId() + 1000);
            dos.flush();

            //Receive peer name
            peerName = dis.readUTF();
            // readUTF blocks until the receiver answers with its profile, so the transfer layout
            // appears only after the handshake.
            uiHandler.sendEmptyMessage(MSG_SHOW_TRANSFER_LAYOUT);
            int peerCode = dis.readInt();
            if (peerCode < 1000) {
                peerType = peerCode;
            } else {
                peerType = peerCode - 1000; //custom version
            }
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "peerName="+peerName);
            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_PEER_NAME));

            for (int i = 0; i < sharedUris.size() && !isCancelled(); i++) {
                Uri uri = (Uri)sharedUris.get(i);
                if (uri == null) break;
                ContentResolver cr = appContext.getContentResolver();
                InputStream is = null;
                String scheme = uri.getScheme();
                String filePath;
                long totalBytes;
                long totalFileLength = 0;
                String name = "";

                try {
                    is = cr.openInputStream(uri);
                } catch (Exception e) {
                    // Stop sending, as a failed transfer
                    e.printStackTrace();
                    successFlag = 0;
                    dos.flush();
                    readAckAndClose(socket);
                    dos.close();
                    return;
                }
                // get the path and length
                if (scheme.equals(ContentResolver.SCHEME_FILE)) {
                    // For file Uris the length comes from the file itself. For other Uris it comes
                    // from the resolved path's file if there is one, and otherwise from the
                    // stream's available() value.
                    filePath = uri.getPath();
                    File file = new File(filePath);
                    totalFileLength = file.length();
                } else {
                    filePath = FileUtils.getPathFromUri(appContext, uri);
                    // available() is only what can be read without blocking, not the size
                    totalFileLength = filePath != null ? new File(filePath).length() : is.available();
                }

                if (filePath != null) {
                    File file = new File(filePath);
                    // A storage-relative path is sent only when the peer's code was 1000 or more
                    // and the share type is application/octet-stream; e.g. root/Download/a.bin
                    // becomes /Download/a.bin. A path outside both storage roots is sent as an
                    // empty name. In every other case only the file name is sent.
                    if (peerCode >= 1000 && mimeType != null &&
                            mimeType.equals("application/octet-stream")) {
                        //custom version
                        if (file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath())) {
                            name = file.getPath().replace(Environment.getExternalStorageDirectory().getPath(), "");
                        } else if (FileUtils.externalStorageRoot != null &&
                                file.getPath().startsWith(FileUtils.externalStorageRoot)) {
                            name = file.getPath().replace(FileUtils.externalStorageRoot, "");
                        } else {
                            name = "";
                        }
                    } else {
                        name = file.getName();
                    }
                } else {
                    // No file path: use the provider's name and size
                    ContentResolver resolver = getContext().getContentResolver();

                    Cursor c = null;
                    // Only content Uris are queried. A missing column leaves the name empty, or
                    // leaves the length as it was set above.
                    if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
                        c = resolver.query(uri, null, null, null, null);
                        try {
                            if (c != null && c.moveToFirst()) {
                                if (c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME) >= 0) {
                                    name = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                                }
                                if (c.getColumnIndex(MediaStore.MediaColumns.SIZE) >= 0) {
                                    totalFileLength = c.getLong(c.getColumnIndex(MediaStore.MediaColumns.SIZE));
                                }
                            }
                        } finally {
                            if (c != null) {
                                c.close();
                            }
                        }
                    }

                    // Without a display name, the file is named after the current time in
                    // milliseconds plus the MIME type's extension when one is known, and its
                    // length is reset to the stream's available() value.
                    if (TextUtils.isEmpty(name)) {
                        String mimeType = resolver.getType(uri);
                        if (mimeType != null) {
                            name = System.currentTimeMillis() + "."
                                    + MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                        } else {
                            name = "" + System.currentTimeMillis();
                        }
                        totalFileLength = is.available();
                    }
                }

                FileItem changeEvent = new FileItem();
                changeEvent.name = name;
                changeEvent.size = totalFileLength;
                changeEvent.path = filePath;
                changeEvent.uri = uri;

                // The item appears in the sender's list before its header goes out, in the same
                // way as on the receiving side.
                uiHandler.sendMessage(uiHandler.obtainMessage(MSG_FILE_CHANGED, i, sharedUris.size(), changeEvent));

                //Send file info
                dos.writeLong(totalFileLength); //send file length
                // The header must match receiveFiles: the announced length tells the receiver
                // exactly how many of the following bytes belong to this file before it reads the
                // next header.
                dos.writeUTF(name); //relative file path

                //Start sending
                totalBytes = 0;
                long lastTime = 0;
                try {
                    // Streams the content in 1024-byte chunks until the source ends, posting
                    // progress at most every 100 ms.
                    while ((count = is.read(buffer)) != -1) {
                        dos.write(buffer, 0, count);
                        if (count > 0) {
                            totalBytes += count;
                        }
                        if (System.currentTimeMillis() - lastTime > 100) {
                            lastTime = System.currentTimeMillis();
                            uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_PROGRESS, totalBytes));
                        }
                    }

                    // Complete
                    uiHandler.sendMessage(uiHandler.obtainMessage(MSG_TRANSFER_PROGRESS, totalBytes));
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                } finally {
                    // The source stream is closed whether or not the copy failed.
                    is.close();
                }
            }

            // Send an end flag
            dos.flush();
            // Waits for the receiver's ack, so the socket stays open until the receiver has read
            // the last bytes.
            readAckAndClose(socket);
            dos.close();
        }

    }

    /**
     * Handle pressing the done button
     */
	private void onActionClick(View v) {
        // Finish dialog
        exitTransfer();
	}
	
	/**
	 * Runs once per retained instance. It gets the Wi-Fi Direct manager and channel, builds the
	 * intent filter, and reads the mode, the share list and the MIME type. Without a Wi-Fi Direct
	 * service it toasts, finishes the activity and returns with the channel left null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		appContext = getContext().getApplicationContext();
        // A retained instance keeps state, running socket tasks and the item list across
        // configuration changes; onViewCreated then rebuilds only the views.
        setRetainInstance(true);

        userProfile = AppSettings.getInstance(appContext);

        // Placeholder bitmap passed to loadThumbnail for image rows while their thumbnails load.
        Drawable dr = getResources().getDrawable(R.drawable.thumbnail_default);
        defaultBitmap = ((BitmapDrawable)dr).getBitmap();
        
        // WiFi P2P specific
        p2pManager = (WifiP2pManager)getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        if (p2pManager == null) {
            Toast.makeText(appContext, R.string.wifi_direct_error, Toast.LENGTH_SHORT).show();
            getActivity().finish();
            return;
        }
        // The channel is bound to the main looper, so Wi-Fi Direct listener callbacks run on the
        // UI thread; a channel disconnect is ignored.
        p2pChannel = p2pManager.initialize(appContext, Looper.getMainLooper(), new WifiP2pManager.ChannelListener() {
            @Override
            public void onChannelDisconnected() {

            }
        });
		
		// WiFi intent
		wifiIntentFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED"); //wifi hotspot
		wifiIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION); //connection state
		wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION); //p2p flag on/off
		wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION); //p2p peers list
		wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION); //p2p connection state, ip address
		wifiIntentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION); //p2p device information
		
		receiveMode = getArguments().getBoolean("isReceiveFile");
		// The hosting activity must be a WifiMainActivity; the cast fails otherwise.
		sharedUris = ((WifiMainActivity)getActivity()).getSelectedFiles();
        mimeType = getArguments().getString("type");

    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.view_transfer_dialog, container, false);
	}
	
	/**
	 * Tears down in order: leaves the Wi-Fi Direct group unless already disconnected, cancels
	 * every listed socket task (their onCancelled closes the sockets), then drops every pending
	 * handler message and callback.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (state != TransferState.Disconnected) {
			disconnectP2p();
		}
		for (AsyncTask task : (List<AsyncTask>) asyncTasks) {
			task.cancel(true);
		}
		// Ends the status animation and the pending retry and timeout callbacks
		uiHandler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * A new WifiStateReceiver is built on each resume with this fragment as its target and
	 * registered on the application context. onPause unregisters it, so state changes are handled
	 * only while the fragment is resumed.
	 */
	@Override
	public void onResume() {
		super.onResume();
        wifiReceiver = new WifiStateReceiver(p2pManager, p2pChannel, this);
		appContext.registerReceiver(wifiReceiver, wifiIntentFilter);
	}
	@Override
	public void onPause() {
		super.onPause();
        appContext.unregisterReceiver(wifiReceiver);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * Prerequisites are rechecked each time the fragment starts, for example after the user
	 * returns from a settings screen.
	 */
	@Override
	public void onStart() {
		super.onStart();
		checkPermissions();
	}

	/**
	 * Looks up every view, shows the local profile and starts the ripple. A new instance starts
	 * connecting. A retained instance in the transfer phase redraws the transfer layout instead,
	 * and other states keep their connection work as it is.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        contentLayout = view.findViewById(R.id.message_content);
		rippleView = view.findViewById(R.id.uri_ripple);
        transferLayout = view.findViewById(R.id.transfer_layout);
		statusContainer = view.findViewById(R.id.indeterminated_progress_content);
        discoverLayout = view.findViewById(R.id.discovering_layout);
        completeLayout = view.findViewById(R.id.finished_layout);

		headerLayout = view.findViewById(R.id.top_panel);
        progressIndicator = view.findViewById(R.id.progress_indicator);
		hintText = view.findViewById(R.id.bottom_text);
		countText = view.findViewById(R.id.header_text);

		transferredText = view.findViewById(R.id.fileTransferredText);
		fileList = view.findViewById(R.id.fileList);
        actionButton = view.findViewById(R.id.action_button);
		resultText = view.findViewById(R.id.result_text);
        localAvatar = view.findViewById(R.id.localAvatar);
        localNameText = view.findViewById(R.id.localNameText);
        leftPanel = view.findViewById(R.id.leftPanel);
        localAvatarCompact = view.findViewById(R.id.compact_localAvatar);
        localNameCompact = view.findViewById(R.id.compact_localNameText);
        rightPanel = view.findViewById(R.id.rightPanel);
        peerAvatar = view.findViewById(R.id.peerAvatar);
        peerNameText = view.findViewById(R.id.peerNameText);
        connectingRing = view.findViewById(R.id.connecting_ring);

        view.findViewById(R.id.action_button).setOnClickListener(v -> onActionClick(v));

		// Show the local profile
		localNameText.setText(userProfile.getDefaultProfileName());
		localAvatar.setImageResource(EditProfileActivity.getAvatarResource(userProfile.getProfileId()));

        localAvatarCompact.setImageResource(EditProfileActivity.getAvatarResource(userProfile.getProfileId()));

        setupHintText();

        // Ripple effect
		rippleView.startRippleAnimation();
		
		if (state == TransferState.InitState) {
			// Start connecting
            restartConnection();
		} else if (state == TransferState.Transfer) {
            // Restore the transfer layout
            showTransferLayout();
        }
	}

    // Start the new connection
    private void restartConnection() {
        // Starts over from InitState with an empty status list. With the hotspot on, this device
        // waits as the server. Otherwise it starts Wi-Fi Direct discovery if that is enabled and
        // also tries a quick connect to the DHCP server. Called on first view creation, from the
        // retry dialog and after connect timeouts or drops.
        state = TransferState.InitState;
        statusContainer.removeAllViews();

        // Display the loading indicator
        showStatus(getString(R.string.transfer_start_waiting_peer));
        if (WifiMainFragment.isHotspotOn(appContext)) {
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "isApOn true");
            startServerTask();
        } else {
            if (isWifiP2pEnabled) {
                startDiscovery();
            }
            connectToHotspotServer();
        }
    }

    // Setup the top hint text
    private void setupHintText() {
        // Makes the wifi_hotspot_lan word inside the mode's guide text a link that opens the
        // hotspot settings dialog; the span range comes from indexOf, so the guide string must
        // contain that word.
        String target = getString(R.string.wifi_hotspot_lan);
        String source;

        if (receiveMode) {
            source = getString(R.string.transfer_guide_receive, target);
        } else {
            source = getString(R.string.transfer_guide_send, target);
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(source);

        int start = source.indexOf(target);
        int end = start + target.length();
        builder.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                showHotspotSettingsDialog();
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        hintText.setMovementMethod(LinkMovementMethod.getInstance());
        hintText.setText(builder);
    }

	/**
	 * Posts true on the EventBus, then lets the interstitial cache show an ad and finish the
	 * activity in its callback; with no activity attached, only the event is posted.
	 */
	public void exitTransfer() {
        EventBus.getDefault().post(new Boolean(true));
        if (getActivity() == null)
            return;
		// finish the activity afterwards
        InterstitialCache.getInstance(appContext).show(getActivity(), () -> finishActivity());


	}
	/**
	 * The activity may already be gone by the time the ad callback runs.
	 */
	private void finishActivity() {
        if (getActivity() != null) {
            getActivity().finish();
        }
	}
	
	/**
	 * In any state other than Disconnected, asks for confirmation, finishes the activity on OK and
	 * returns true. Once disconnected it defers to the base class.
	 */
	@Override
	public boolean canShare() {
		if (state != TransferState.Disconnected) {

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    getActivity().finish();
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setMessage(R.string.cancel_transfer_confirm);
            builder.create().show();

			return true;
		}
		return super.canShare();
	}

	/** WiFi Direct connection callback */
	@Override
	public void onConnectionInfoAvailable(WifiP2pInfo info) {
		// Acts only on the first useful connection info: Connected, Transfer and Disconnected are
		// ignored, so repeated broadcasts do not start more socket tasks. The group owner listens
		// with a ServerTask; the other member dials the owner's address with a non-quick
		// ClientTask. If no group is formed, the state still becomes Connected and no task starts.
		DebugLog.logWithTag(WIFI_DIRECT_TAG, "onConnectionInfoAvailable ="+info.toString());
        DebugLog.logWithTag(WIFI_DIRECT_TAG, "onConnectionInfoAvailable wifiTransferState="+state);

		if (state == TransferState.Connected
				|| state == TransferState.Disconnected
				|| state == TransferState.Transfer) {
			return;
		}
		
		// Get the owner's IP address
		state = TransferState.Connected;
        if (info.groupFormed && info.isGroupOwner) {
			// If the current device is the group owner, start the File sharing Server
			ThreadPoolTask task = new ServerTask();
			asyncTasks.add(task);
			task.executeOnThreadPool(new Void[0]);
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "onConnectionInfoAvailable SocketServerTask");
        } else if (info.groupFormed) {
			ThreadPoolTask task = new ClientTask(info.groupOwnerAddress.getHostAddress(), false);
			asyncTasks.add(task);
			task.executeOnThreadPool(new Void[0]);
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "onConnectionInfoAvailable SocketClientTask");
        }
	}
	
	/** WiFi Direct peer device list callback */
	@Override
	public void onPeersAvailable(WifiP2pDeviceList peers) {
		// The list is stored in every state, so connectToPendingPeer sees the latest peers, but
		// connecting starts only during discovery. The receiver connects at once. The sender waits
		// 8 s and then connects only if it is still waiting, so a connection started by the
		// receiver can move the state on first.
		DebugLog.logWithTag(WIFI_DIRECT_TAG, "onPeersAvailable");
		peerDevices.clear();
		peerDevices.addAll(peers.getDeviceList());

        if (state != TransferState.DiscoverPeers)
            return;

		if (peerDevices.isEmpty()) {
			DebugLog.logWithTag(WIFI_DIRECT_TAG, "the peers size is 0");
			return;
		} else if (((WifiP2pDevice)peerDevices.get(0)).primaryDeviceType.startsWith("10")) {
			// Only handle peers whose primary device type starts with "10"
			DebugLog.logWithTag(WIFI_DIRECT_TAG, "the peers size is "+peerDevices.size());
			for (int i = 0; i < peerDevices.size(); i++) {
                DebugLog.logWithTag(WIFI_DIRECT_TAG, ((WifiP2pDevice)peerDevices.get(i)).toString());
            }
            showStatus(getString(R.string.transfer_start_discover_peer));
			if (receiveMode) {
				// Receiver: Connect to the first Device on the list
				state = TransferState.Connecting;
                connectToDevice((WifiP2pDevice)peerDevices.get(0));
			} else {
				// sender: Wait 8 seconds before connecting
				state = TransferState.WaitingForConnect;
                uiHandler.postDelayed(() -> connectToPendingPeer(), 8000);
			}
		}
	}

    /**
     * Current row in statusContainer; its tag holds the text without dots.
     */
    private View statusView;
    /**
     * Freezes the previous row at its base text and appends a new row with its own ticker. Rows
     * pile up until restartConnection or showTransferLayout clears the container.
     */
    private void showStatus(String message) {
        uiHandler.removeMessages(MSG_STATUS_UPDATE);
        if (statusView != null) {
            statusView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
            ((TextView)statusView.findViewById(R.id.message)).setText((String)statusView.getTag());
        }

        statusView = LayoutInflater.from(getContext()).inflate(R.layout.view_transfer_list_item_indeterminated_progress, statusContainer, false);
        TextView status = statusView.findViewById(R.id.message);
        status.setText(message);
        statusView.setTag(message);

        statusContainer.addView(statusView);
        uiHandler.sendEmptyMessageDelayed(MSG_STATUS_UPDATE, 400);
    }
    /**
     * Binds transferItems to the list. Rows are rebound through notifyDataSetChanged when an item
     * is added or the transfer ends, while live progress goes straight to the top holder.
     */
    class FileListAdapter extends RecyclerView.Adapter {

        public FileListAdapter() {}

        /**
         * Looks in the memory cache first, then in the weakly held evicted bitmaps that are still
         * alive and not recycled. Only then does it load through the base fragment, with a
         * placeholder when one is given.
         */
        private void loadThumbnail(String key, ImageView iv, Bitmap defaultImg) {
            if (memoryCache.get(key) != null) {
                //load from in memory cache
                iv.setImageBitmap((Bitmap)memoryCache.get(key));
            } else if (removedBitmaps.containsKey(key) &&
                    ((WeakReference)removedBitmaps.get(key)).get() != null &&
                    !((Bitmap)((WeakReference)removedBitmaps.get(key)).get()).isRecycled()) {
                iv.setImageBitmap((Bitmap)((WeakReference)removedBitmaps.get(key)).get());
            } else {
                if (defaultImg != null) {
                    loadImageWithBitmap(key, iv, defaultImg);
                } else {
                    loadImage(key, iv);
                }
            }
        }

        /**
         * The icon is chosen from the file name, and the APK label is used as the name to test
         * when FileUtils returns APK info for the Uri.
         */
        public void bindItem(final ViewHolder holder, int position) {
			final FileItem item = (FileItem)transferItems.get(position);
            AppUtils.ApkInfo appInfo;

            holder.fileNameText.setText(item.name);

            appInfo = FileUtils.getApkInfo(appContext, item.uri);
            String alt = item.name;
            if (appInfo != null) {
                alt = appInfo.name;
                holder.fileIcon.setImageResource(FileBrowserFragment.getFileIconRes(new File(item.name)));
            } else {
                holder.fileIcon.setImageResource(FileBrowserFragment.getFileIconRes(new File(alt)));
            }
            
            // Thumbnails load for every sent item, but for a received item only after it is
            // complete.
            if (!receiveMode || item.transferred >= item.size) {
                // Load list item icons
                if (alt.toLowerCase().endsWith(".apk")) {
                    //load apk icons
                    loadThumbnail(item.uri.toString(), holder.fileIcon, null);
                } else if (FileBrowserFragment.isImageFile(alt)) {
                    loadThumbnail(item.uri.toString(), holder.fileIcon, defaultBitmap);
                }
            }

            String fileSize = AppUtils.formatFileSize(item.size);
            if (item.transferred >= item.size) {
                holder.progressBar.setProgress(100);
                holder.progressText.setText(fileSize + " / " + fileSize);
            } else {
                // Example: 250 of 1000 bytes gives 25%. A zero-size item never gets here, because
                // transferred >= 0 sends it to the branch above.
                holder.progressBar.setProgress((int)(item.transferred * 100 / item.size));
                holder.progressText.setText(AppUtils.formatFileSize(item.transferred) + " / " + fileSize);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			//inflate and create view for parent
			View view = getActivity().getLayoutInflater().inflate(R.layout.view_transfer_list_item, parent, false);
            return new ViewHolder(view);
		}

        @Override
        public int getItemCount() {
            return transferItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ViewHolder)holder, position);
        }

        /**
         * Clicking a finished row in receive mode opens the saved file; sent rows and unfinished
         * rows ignore clicks.
         */
        public class ViewHolder extends RecyclerView.ViewHolder  {
            public TextView fileNameText;
            public ImageView fileIcon;
            public TextView progressText;
            public ProgressBar progressBar;
            public LinearLayout itemLayout;


            public ViewHolder(View view) {
                super(view);
                fileNameText = view.findViewById(R.id.fileNameText);
                fileIcon = view.findViewById(R.id.fileIcon);
                progressText = view.findViewById(R.id.fileTransferredText);
                progressBar = view.findViewById(R.id.transferProgressBar);

                //set click listeners
                itemLayout = view.findViewById(R.id.itemLayout);
                itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (receiveMode) {
                            int position = getAdapterPosition();
                            // getAdapterPosition can be -1 while the list is changing, hence the
                            // range check.
                            if (position >= 0 && position < transferItems.size()) {
                                FileItem item = ((FileItem)transferItems.get(position));
                                if (item != null && item.transferred >= item.size) {
                                    FileUtils.openFile(appContext, item.path);
                                }
                            }
                        }
                    }
                });
            }
        }
    }
    /**
     * Switches from the connecting view to the transfer view. It stops the ripple and grows
     * statusContainer over 300 ms; when that ends, it hides the container, shows the discover and
     * transfer layouts, hides the hint and starts the endless indicator slide. The file list is
     * set up right away, before the animation ends.
     */
    private void showTransferLayout() {
        localNameCompact.setText(userProfile.getDefaultProfileName());
        rippleView.stopRippleAnimation();
        rippleView.setVisibility(View.GONE);
        statusContainer.removeAllViews();

        // The target height is 0.54545456 of the content layout's measured height, e.g. 550 px of
        // content gives 300 px.
        ValueAnimator heightAnimator = ValueAnimator.ofInt(statusContainer.getMeasuredHeight(), (int)(contentLayout.getMeasuredHeight() * 0.54545456f));
        heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = statusContainer.getLayoutParams();
                layoutParams.height = value;
                statusContainer.setLayoutParams(layoutParams);
            }
        });

        heightAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                int width = statusContainer.getMeasuredWidth();
                statusContainer.setVisibility(View.GONE);
                discoverLayout.setVisibility(View.VISIBLE);
                transferLayout.setVisibility(View.VISIBLE);

                // Update top hint text
                TextView text = headerLayout.findViewById(R.id.title_text);
                if (receiveMode) {
                    text.setText(R.string.receiving);
                }
                hintText.setVisibility(View.GONE);


                // Start progress animation
                if (receiveMode) {
                    // The indicator covers the first two thirds of the width once a second, e.g. 0
                    // to 400 px for a 600 px container; receiving runs it backwards.
                    progressAnimator = ValueAnimator.ofFloat(width * 4.0f / 6.0f, 0.0f);
                } else {
                    progressAnimator = ValueAnimator.ofFloat(0.0f, width * 4.0f / 6.0f);
                }
                progressAnimator.setInterpolator(new LinearInterpolator());
                progressAnimator.setRepeatCount(ValueAnimator.INFINITE);
                progressAnimator.setRepeatMode(ValueAnimator.RESTART);
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Float v = (Float) animation.getAnimatedValue();
                        progressIndicator.setX(v);
                    }
                });
                progressAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                progressAnimator.setDuration(1000);
                progressAnimator.start();

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        heightAnimator.setDuration(300);
        heightAnimator.start();

        // Setup the file list
		setupFileList();
    }
    /**
     * A new adapter is made each time and reads transferItems directly, so restoring the layout
     * after a configuration change shows the items already listed.
     */
    private void setupFileList() {
		// Single column list
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        fileList.setLayoutManager(layoutManager);        fileList.setHasFixedSize(true);

        fileAdapter = new FileListAdapter();
        fileList.setAdapter(fileAdapter);
	}
    /**
     * Leaves the Wi-Fi Direct group, writes the summary from totalBytes and the item count, and
     * stops the indicator. Over 300 ms it moves both profile panels to the centre and fades the
     * header; at the end it swaps to the complete layout and plays the tick animation.
     */
    private void showTransferFinished() {
        DebugLog.logInfo("finishTransfer");

        // Disconnect after completing file transfer process
        disconnectP2p();

        actionButton.setVisibility(View.VISIBLE);
        if (receiveMode) {
            resultText.setText(getString(R.string.transferred_receive2, AppUtils.formatFileSize(totalBytes), transferItems.size()));
        } else {
            resultText.setText(getString(R.string.transferred_send, AppUtils.formatFileSize(totalBytes), transferItems.size()));
        }

        AnimatorSet animSet = new AnimatorSet();
        // The centre x is (container width - panel width) / 2 in integer pixels, e.g. (720 - 200)
        // / 2 = 260.
        ObjectAnimator leftPanelMove = ObjectAnimator.ofFloat(leftPanel, "X", leftPanel.getX(), (transferLayout.getWidth() - leftPanel.getWidth()) / 2);
        ObjectAnimator rightPanelMove = ObjectAnimator.ofFloat(rightPanel, "X", rightPanel.getX(), (transferLayout.getWidth() - rightPanel.getWidth()) / 2);
        ObjectAnimator headerFade = ObjectAnimator.ofFloat(headerLayout, "Alpha",  1f, 0);
        connectingRing.setVisibility(View.INVISIBLE);

        // Stop progress animation
        if (progressAnimator != null)
            progressAnimator.end();
        progressIndicator.setVisibility(View.GONE);

        animSet.setDuration(300);
        animSet.playTogether(leftPanelMove, rightPanelMove, headerFade);
        animSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                transferLayout.setVisibility(View.GONE);
                completeLayout.setVisibility(View.VISIBLE);

                playSuccessAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animSet.start();
    }

    /**
     * Needs Wi-Fi Direct enabled; otherwise it toasts and returns. A status row is added only when
     * called from InitState, so repeated calls during discovery just request discovery again.
     */
    private void startDiscovery()
    {
		// Request discovery of the peer
        if (!isWifiP2pEnabled) {
            // If not available, the process cannot continue
            Toast.makeText(getActivity(), R.string.wifi_direct_error, Toast.LENGTH_SHORT).show();
            return;
        }
        if (state == TransferState.InitState) {
            showStatus(getString(R.string.discover_wifi));
        }
        state = TransferState.DiscoverPeers;
        requestPeerDiscovery();
    }

    /**
     * Failures are only logged and nothing retries here; discovery is requested again each time
     * startDiscovery runs.
     */
    private void requestPeerDiscovery() {

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {
                DebugLog.logWithTag(WIFI_DIRECT_TAG, "discoverPeers onSuccess ");
            }
            @Override
            public void onFailure(int reason) {
                DebugLog.logWithTag(WIFI_DIRECT_TAG, "discoverPeers onFailure "+reason);
            }
        });
    }


    /**
     * Shown after a timeout before the transfer phase: Retry restarts the whole connection
     * sequence, while Exit or back finishes the activity. The message's links become clickable
     * only after show(), once its TextView exists.
     */
    private void showRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(R.string.retry, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                restartConnection();
            }
        });
        builder.setNegativeButton(R.string.exit, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });

        builder.setTitle(R.string.transfer_issue_title);
        builder.setMessage(R.string.transfer_issue_description);
        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    /**
     * Leaves the group first; after that, OK or back finishes the activity.
     */
    private void showErrorDialog() {
        DebugLog.logWithTag(WIFI_DIRECT_TAG, "showErrorDialog disconnect ");
        disconnectP2p();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                getActivity().finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                getActivity().finish();
            }
        });
        builder.setTitle(R.string.wifi_direct_error);
        builder.setMessage(R.string.error_dialog_message);
        builder.create().show();
    }


    /**
     * OK opens the location settings when location is off, and otherwise asks the activity for
     * fine location permission; cancelling does nothing. Returned so that checkPermissions can
     * dismiss it later.
     */
    private AlertDialog showLocationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.transfer_location_service_title);
        builder.setMessage(R.string.transfer_location_service_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isLocationDisabled()) {
                    Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(locationSettingsIntent);
                } else {
                    ((BaseAdActivity)getActivity()).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION);
                }
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Explains how to turn on the hotspot, with a link to the tether settings and, on API levels O
     * up to below TIRAMISU, an extra location link that behaves like showLocationDialog's OK
     * button. Returned so that checkPermissions can dismiss it later.
     */
    private AlertDialog showHotspotSettingsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.transfer_location_service_title);
        final String settings = getString(R.string.hotspot_settings);
        final String location = getString(R.string.transfer_location_service_message);
        String txt = getString(R.string.wifi_settings_hotspot_entry, settings);
        int apiLevel = android.os.Build.VERSION.SDK_INT;
        // The location text is added only from O up to below TIRAMISU, the same range in which
        // checkPermissions asks for location rather than for nearby Wi-Fi permission.
        if (apiLevel >= android.os.Build.VERSION_CODES.O
                && apiLevel < android.os.Build.VERSION_CODES.TIRAMISU) {
            txt = txt + "\n\n" + location;
        }

        SpannableStringBuilder message = new SpannableStringBuilder(txt);
        int start = txt.indexOf(settings);
        int end = start + settings.length();

        message.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                // Opens the system tether settings screen by component name; if that fails, the
                // general settings are opened, and a second failure is ignored.
                ComponentName cn = new ComponentName("com.android.settings", "com.android.settings.TetherSettings");

                intent.setComponent(cn);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        Intent launchIntent = new Intent();
                        launchIntent.setAction(android.provider.Settings.ACTION_SETTINGS);
                        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchIntent);
                    } catch (Exception ex) {

                    }

                }
            }

        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        if (apiLevel >= android.os.Build.VERSION_CODES.O
                && apiLevel < android.os.Build.VERSION_CODES.TIRAMISU) {
            start = txt.indexOf(location);
            end = start + location.length();
            message.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (isLocationDisabled()) {
                        Intent locationSettingsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(locationSettingsIntent);
                    } else {
                        ((WifiMainActivity)getActivity()).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION);
                    }

                }

            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, null);

        AlertDialog dialog = builder.create();
        dialog.show();
        ((TextView)dialog.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
        return dialog;
    }
	/**
	 * Runs 8 s after onPeersAvailable and does nothing if the state moved on in that time, for
	 * example because the other side already connected.
	 */
	private void connectToPendingPeer() {
		if (state == TransferState.WaitingForConnect && peerDevices.size() > 0) {
            connectToDevice((WifiP2pDevice)peerDevices.get(0));
		}
	}
    /**
     * Connects with push-button setup. The receiver asks for group owner intent 15, the top of the
     * range, which makes it the likelier owner and thus the ServerTask side. A started request is
     * checked 15 s later by handleConnectTimeout; a refused request only toasts and leaves the
     * state unchanged.
     */
    public void connectToDevice(WifiP2pDevice device) {
		WifiP2pConfig config = new WifiP2pConfig();
		
		config.deviceAddress = device.deviceAddress;
		config.wps.setup = WpsInfo.PBC;
		
		if (receiveMode) {
			// Prefer to become the group owner
			config.groupOwnerIntent = 15;
		}

        p2pManager.connect(p2pChannel, config, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				DebugLog.logWithTag(WIFI_DIRECT_TAG, "connect onSuccess ");
				// check again after 15 seconds
				uiHandler.postDelayed(()-> handleTimeout(), 15000);
			}

			@Override
			public void onFailure(int reason) {
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "Connect failed", Toast.LENGTH_SHORT).show();
                }
			}

			private void handleTimeout() {
				handleConnectTimeout();
			}
		});

	}
    /**
     * Fires cancelConnect, stopPeerDiscovery and removeGroup without waiting for them, and marks
     * the state Disconnected at once, so later callbacks and onDestroy treat the session as over
     * even if one of those calls fails. Returns early when there is no manager.
     */
    public void disconnectP2p() {
		if (p2pManager == null) return;
		p2pManager.cancelConnect(p2pChannel, new WifiP2pManager.ActionListener() {

			@Override
			public void onSuccess() {
				DebugLog.logWithTag(WIFI_DIRECT_TAG, "cancelConnect onSuccess ");
			}

			@Override
			public void onFailure(int reason) {
				Log.e(WIFI_DIRECT_TAG, "cancelConnect faile reason: " + reason);
			}
		});
		
		p2pManager.stopPeerDiscovery(p2pChannel, new WifiP2pManager.ActionListener() {
			public void onSuccess() {
				DebugLog.logWithTag(WIFI_DIRECT_TAG, "stopPeerDiscovery onSuccess ");
			}
			
			public void onFailure(int reason) {
				Log.e(WIFI_DIRECT_TAG, "stopPeerDiscovery faile reason: " + reason);
			}
		});
		
		p2pManager.removeGroup(p2pChannel, new WifiP2pManager.ActionListener() {
			@Override
			public void onFailure(int reasonCode) {
				Log.e(WIFI_DIRECT_TAG, "disconnect faile reason: " + reasonCode);
			}

			@Override
			public void onSuccess() {
				DebugLog.logWithTag(WIFI_DIRECT_TAG, "removeGroup onSuccess ");
			}

		});
        state = TransferState.Disconnected;
	}

    /**
     * Restarts only if the connection never advanced; once the state is Connected or later, the
     * timer does nothing.
     */
    private void handleConnectTimeout() {
        if (state == TransferState.Connecting ||
                state == TransferState.WaitingForConnect) {
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "p2pConnectTimeout disconnect ");
            // If error occurs while attempting to connect, start over again
            disconnectP2p();
            restartConnection();
        }
    }



    /**
     * Thumbnail loader for the base fragment: resolves the Uri string to a path and returns the
     * APK icon for it, or null when no path is found.
     */
    @Override
    public Drawable loadBitmap(String uri) {
        String filePath;

        filePath = FileUtils.getPathFromUri(appContext, Uri.parse(uri));

        if (filePath != null) {
            return AppUtils.loadApkIcon(appContext, filePath);
        }
        return null;
    }


    /**
     * Quick attempts are listed like any other task, so onDestroy cancels them.
     */
    private void startClientTask(String address) {
        ThreadPoolTask task = new ClientTask(address, true);
        asyncTasks.add(task);
        task.executeOnThreadPool(new Void[0]);
    }
    /**
     * Waiting as the server sets WaitingForConnect, which stops the hotspot, Wi-Fi, discovery and
     * quick-retry callbacks from starting more attempts. handleConnectTimeout and
     * onNetworkDisconnected can still restart from this state.
     */
    private void startServerTask() {
        ThreadPoolTask task = new ServerTask();
        asyncTasks.add(task);
        task.executeOnThreadPool(new Void[0]);
        state = TransferState.WaitingForConnect;
        showStatus(getString(R.string.transfer_start_discover_peer));
    }

    public void logThisDevice(WifiP2pDevice dev) {
        DebugLog.logWithTag("updateThisDevice", dev.toString());
    }


    /**
     * Converts an int whose lowest byte is the first octet, the order in which DhcpInfo stores
     * addresses: 0x0101A8C0 becomes 192.168.1.1. Any four bytes form a valid IPv4 address, so the
     * catch branch is not expected to run.
     */
    public InetAddress intToInetAddress(int hostAddress) {
        byte[] addressBytes = { (byte)(0xff & hostAddress),
                (byte)(0xff & (hostAddress >> 8)),
                (byte)(0xff & (hostAddress >> 16)),
                (byte)(0xff & (hostAddress >> 24)) };
        try {
            return InetAddress.getByAddress(addressBytes);
        } catch (UnknownHostException e) {
            throw new AssertionError();
        }
    }
    /**
     * Quick path: when on Wi-Fi with no VPN interface up, the DHCP server address is taken as the
     * peer and dialed with a quick ClientTask. Without DHCP info nothing is started.
     */
    private void connectToHotspotServer() {
        if (isWifiConnected(appContext) && !isVpnActive(appContext, true)) {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm.getDhcpInfo() != null) {
                //connected with a wifi access point, try quick connect
                serverAddress = intToInetAddress(wm.getDhcpInfo().serverAddress).getHostAddress();
                startClientTask(serverAddress);
            }
        }
    }

    public void onWifiApStateChanged() {
    }
    /**
     * Wi-Fi Direct turned on or off. The flag is kept for restartConnection, and turning it on
     * before a connection starts discovery.
     */
    public void onWifiP2pChanged(boolean enabled) {
        Log.e(WIFI_DIRECT_TAG, "setIsWifiP2pEnabled "+enabled);

        isWifiP2pEnabled = enabled;
        if (enabled) {
            // start device discovery while not yet connected
            if (state == TransferState.InitState || state == TransferState.DiscoverPeers) {
                    Log.e(WIFI_DIRECT_TAG, "discoverPeers");
                    startDiscovery();
            }
        }
    }

    /**
     * Hotspot turned on before a connection: this device becomes the server. Turning the hotspot
     * off does nothing here.
     */
    public void onHotspotEnabledChanged(boolean enabled) {
        Log.e(WIFI_DIRECT_TAG, "setIsWifiHotspotEnabled " + enabled);
        if (enabled) {
            // wait for the peer as a server
            if (state == TransferState.InitState || state == TransferState.DiscoverPeers) {
                startServerTask();
            }
        }
    }

    /**
     * A lost connection while connecting or waiting resets Wi-Fi Direct and starts over; in any
     * other state it is ignored.
     */
    public void onNetworkDisconnected() {
        // Restart when the connection drops while connecting
        if (state == TransferState.Connecting ||
                state == TransferState.WaitingForConnect) {
            DebugLog.logWithTag(WIFI_DIRECT_TAG, "setNetworkInfoDisconnected disconnect ");
            disconnectP2p();
            restartConnection();
        }
    }
    /**
     * Rechecks the prerequisites when Wi-Fi comes on, until the location dialog has been shown
     * once; then tries the quick connect if the connection is still at an early stage.
     */
    public void onWifiEnabledChanged(boolean enabled) {
        Log.e(WIFI_DIRECT_TAG, "setIsWifiEnabled "+enabled);
        if (enabled && !locationRequested)
            checkPermissions();
        if (enabled) {
            // try to connect to the hotspot server
            if (state == TransferState.InitState || state == TransferState.DiscoverPeers) {
                connectToHotspotServer();
            }
        }
    }
    /**
     * Dismisses the earlier dialogs. With neither Wi-Fi nor hotspot, it shows the hotspot help.
     * With Wi-Fi but no hotspot, on API 33+ it asks once for nearby Wi-Fi permission; from API O
     * up to 32 it shows the location dialog when location is off, and otherwise shows the dialog
     * the first time and asks directly later. With the hotspot on, nothing is needed.
     */
    private void checkPermissions() {
        if (permissionDialog != null)
            permissionDialog.dismiss();
        if (locationDialog != null)
            locationDialog.dismiss();
        if (!isWifiConnected(appContext) && !isHotspotOn(appContext)) {
            permissionDialog = showHotspotSettingsDialog();
        } else if (!isHotspotOn(appContext)) {
            //request location or nearbywifi permission if needed
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                if (!nearbyPermissionRequested && appContext.checkSelfPermission(Manifest.permission.NEARBY_WIFI_DEVICES)
                        != PackageManager.PERMISSION_GRANTED) {
                    nearbyPermissionRequested = true;
                    ((WifiMainActivity)getActivity()).ensurePermission(Manifest.permission.NEARBY_WIFI_DEVICES);
                }
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && isLocationDisabled()){
                locationDialog = showLocationDialog();
                locationRequested = true;
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O
                    && appContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                //request for location permission
                if (locationRequested) {
                    ((WifiMainActivity)getActivity()).ensurePermission(Manifest.permission.ACCESS_FINE_LOCATION);
                } else {
                    permissionDialog = showLocationDialog();
                    locationRequested = true;
                }
            }
        }
    }
    // Completion animation
    private void playSuccessAnimation() {
        // Plays the tick: the two mask animations from tick_animation and the tick view's own
        // animation. When the tick ends, the completion text drops in, followed by the summary
        // text.
        SuccessTickView successTickView = getView().findViewById(R.id.success_tick_view);
        View mLeftTick = getView().findViewById(R.id.mask_left);
        View mRightTick = getView().findViewById(R.id.mask_right);
        final TextView completeText = getView().findViewById(R.id.complete_text);

        Animation successTextAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shutter_slide_top_show);
        AnimationSet tickAnimations = (AnimationSet)AnimationUtils.loadAnimation(getContext(), R.anim.tick_animation);

        mLeftTick.startAnimation(tickAnimations.getAnimations().get(0));
        mRightTick.startAnimation(tickAnimations.getAnimations().get(1));
        successTickView.animateTick(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                completeText.setVisibility(View.VISIBLE);
                // The default completion text is used for sending; receiving swaps in its own
                // message.
                if (receiveMode) {
                    completeText.setText(R.string.transfer_finish_message_receive);
                }

                Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.drop_in);
                inAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        resultText.setVisibility(View.VISIBLE);
                        Animation inAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.drop_in);
                        resultText.startAnimation(inAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                completeText.startAnimation(inAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        mRightTick.startAnimation(successTextAnim);

    }

}
