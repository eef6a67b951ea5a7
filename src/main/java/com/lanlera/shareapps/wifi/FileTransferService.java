/*
 * Sends a batch of files over a TCP socket when it receives a "SEND_FILE" intent, taking the file
 * paths, host and port from the intent extras. The stream starts with an int file count. Each file
 * then follows as a long length, a writeUTF name and its raw bytes, so the receiver can split
 * files without delimiters. copyStream moves each file's bytes in 1024-byte chunks and closes only
 * the input side. The socket is closed in the finally block unless closing the stream already
 * closed it. A file that cannot be read whole ends the batch.
 */
package com.lanlera.shareapps.wifi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

public class FileTransferService extends IntentService {

    public FileTransferService() {
        super("FileTransferService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent is ignored.
        if (intent == null) return;
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (action.equals("SEND_FILE")) {
            ArrayList<String> fileUris = intent.getExtras().getStringArrayList("file_url");
            String host = intent.getExtras().getString("host");
            Socket socket = new Socket();
            int port = intent.getExtras().getInt("port");
            try {
                // Binding to null lets the system pick an ephemeral local port and address before
                // connecting.
                socket.bind(null);
                // Connect gives up after 1000 ms, and the exception goes to the catch below.
                socket.connect((new InetSocketAddress(host, port)), 1000);

                OutputStream outputStream = socket.getOutputStream();
                InputStream inputStream;
                ContentResolver cr = context.getContentResolver();

                BufferedOutputStream out = new BufferedOutputStream(outputStream);
                // DataOutputStream writes the int and long header fields big-endian, and the
                // buffer underneath batches the small header writes with the file data.
                DataOutputStream dos = new DataOutputStream(out);

                // Header: file count, then per file its length, name and content
                dos.writeInt(fileUris.size());
                for(String uri : fileUris) {
                    File file = new File(uri);
                    // The length precedes the content so the reader knows where this file's bytes
                    // end.
                    dos.writeLong(file.length());
                    // writeUTF puts a 2-byte length before the modified UTF-8 name.
                    dos.writeUTF(file.getName());
                    inputStream = cr.openInputStream(Uri.fromFile(file));
                    if (!copyStream(inputStream, dos)) {
                        // The length is already sent, so the rest of the stream would be misread
                        throw new IOException("Could not send " + uri);
                    }
                }
                // Closing the outer stream flushes the buffered bytes, which may still be held in
                // the buffer until this point.
                dos.close();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (!socket.isClosed()) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * Returns true after reading to end of stream and false if any read or write throws. The
     * output stays open, so the caller can keep writing further files to it.
     */
    public static boolean copyStream(InputStream in, OutputStream out) {
        try {
            byte[] buffer = new byte[1024];
            int len;
            // read returns -1 at end of stream, and len can be less than 1024 on the last chunk.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return false;
    }
}
