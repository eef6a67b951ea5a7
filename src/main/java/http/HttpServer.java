/*
 * The HTTP server that HttpService runs from API 30. The protocol work is NanoHTTPD's; this class
 * serves the folder tree picked in HttpServerActivity, whose URI AppSettings stores. A GET of a
 * folder path (the root is "/") returns an HTML page linking each entry; a GET of a file path
 * returns the file's exact bytes as a download; any other path gives 404.
 */
package http;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.documentfile.provider.DocumentFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import app.settings.AppSettings;
import fi.iki.elonen.NanoHTTPD;

public class HttpServer extends NanoHTTPD {
    private final Context context;
    private final DocumentFile root;

    public HttpServer(Context context, int port) {
        this(context, port, DocumentFile.fromTreeUri(context,
                Uri.parse(AppSettings.getInstance(context).getRootFolderUri(""))));
    }

    protected HttpServer(Context context, int port, DocumentFile root) {
        super(port);
        this.context = context;
        this.root = root;
    }

    /** Path segments are matched by name, one folder level at a time, from the shared root. */
    @Override
    public Response serve(IHTTPSession session) {
        DocumentFile file = root;
        for (String name : session.getUri().split("/")) {
            if (!name.isEmpty() && file != null) {
                file = file.findFile(name);
            }
        }
        if (file == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        try {
            if (file.isDirectory()) {
                return newFixedLengthResponse(Response.Status.OK, MIME_HTML, listing(file));
            }
            InputStream in = context.getContentResolver().openInputStream(file.getUri());
            Response response = newFixedLengthResponse(Response.Status.OK, "application/octet-stream", in, file.length());
            response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            return response;
        } catch (IOException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }

    /** Links are relative, and a folder's link ends in "/", so they resolve below the page shown. */
    private static String listing(DocumentFile folder) throws UnsupportedEncodingException {
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body><ul>");
        for (DocumentFile entry : folder.listFiles()) {
            String name = entry.getName();
            String link = URLEncoder.encode(name, "UTF-8").replace("+", "%20") + (entry.isDirectory() ? "/" : "");
            html.append("<li><a href=\"").append(link).append("\">").append(TextUtils.htmlEncode(name))
                    .append(entry.isDirectory() ? "/" : "").append("</a></li>");
        }
        return html.append("</ul></body></html>").toString();
    }
}
