/*
 * The HTTP server that HttpService runs below API 30, where the app reads shared storage
 * directly: it serves the external storage folder, with the same listing and downloads as
 * HttpServer.
 */
package http;

import android.content.Context;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

public class LegacyHttpServer extends HttpServer {

    public LegacyHttpServer(Context context, int port) {
        super(context, port, DocumentFile.fromFile(Environment.getExternalStorageDirectory()));
    }
}
