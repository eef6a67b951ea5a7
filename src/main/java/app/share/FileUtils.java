/*
 * Static helpers for the app's file handling: resolving file, content and document URIs to
 * filesystem paths, classifying files by extension, creating per-category folders under a shared
 * directory in public Downloads, finding storage roots, and opening files or folders in other
 * apps. getStorageRoots fills the static externalStorageRoot and storageRoots caches. The document
 * and tree URI helpers read externalStorageRoot for non-primary volumes, so getStorageRoots should
 * run before them. URI resolution runs from getPathFromUri through the authority-specific helpers
 * down to getDataColumn's MediaStore query.
 */
package app.share;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.lanlera.shareapps.R;
import com.lanlera.shareapps.apps.InstallApksActivity;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import androidx.documentfile.provider.DocumentFile;

public abstract class FileUtils {
    /**
     * Root of a non-primary volume, derived in getStorageRoots; null until that method runs and
     * finds one.
     */
    public static String externalStorageRoot;
    public static final String shareDir;
    /**
     * Cache of root path Strings, filled once by getStorageRoots; once non-null it is returned as
     * is, so roots mounted later are not added.
     */
    public static ArrayList storageRoots;

    static {
        // Computed once at class load from the public Downloads folder; the directory is created
        // only by the helpers that call mkdirs below it.
        shareDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator + "EasyShare";
    }

    /**
     * Splits at the last dot only when that dot is neither the first nor the last character, so
     * ".nomedia" and "name." count as having no extension. Tries the given name, then "name
     * (1).ext", "name (2).ext" and so on until no file of that name exists in dirFile; for
     * example, with photo.jpg and photo (1).jpg present it returns photo (2).jpg.
     */
    public static String uniqueFileName(File dirFile, String fileName) {
        String prefixName = fileName;
        String suffixName = "";

        int i = fileName.lastIndexOf(".");
        if (i > 0 && i < fileName.length() - 1) {
            prefixName = fileName.substring(0, i);
            suffixName = fileName.substring(i);
        }

        int dup = 1;
        File testFile = new File(dirFile, fileName);
        while (testFile.exists()) {
            fileName = prefixName + " (" + dup + ")" + suffixName;
            testFile = new File(dirFile, fileName);
            dup += 1;
        }
        return fileName;
    }

    /**
     * Creates the backup folder under shareDir if it is missing and wraps it as a file-backed
     * DocumentFile.
     */
    public static DocumentFile getBackupDocument() {
        File shareFile = new File(shareDir, FileCategory.BACKUP.getLabel());
        if (!shareFile.exists()) {
            shareFile.mkdirs();
        }

        return DocumentFile.fromFile(shareFile);
    }

    /**
     * Same folder as getBackupDocument, returned as a path string.
     */
    public static String getBackupDirPath() {
        String path = shareDir + File.separator + FileCategory.BACKUP.getLabel();
        File shareFile = new File(path);
        if (!shareFile.exists()) {
            shareFile.mkdirs();
        }
        return path;
    }

    /**
     * Accepts three shapes: a bare absolute path passed as a Uri string, a file: URI, or a
     * document URI from a DocumentsProvider. Anything else, such as a plain content URI, yields
     * null, as does an exception while wrapping a document URI.
     */
    public static DocumentFile getDocumentFile(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }

        String path = uri.toString();
        if (path.startsWith("/")) {
            return DocumentFile.fromFile(new File(path));
        } else if ("file".equalsIgnoreCase(Uri.parse(path).getScheme())) {
            return DocumentFile.fromFile(new File(Uri.parse(path).getPath()));
        } else if (DocumentsContract.isDocumentUri(context, Uri.parse(path))) {
            try {
                return DocumentFile.fromSingleUri(context, Uri.parse(path));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Returns the path of a file: URI directly. For content URIs it dispatches on authority:
     * external-storage documents, media documents (looked up in MediaStore by type and id) or
     * media-provider URIs. Any other content authority or scheme gives null.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        String scheme = uri.getScheme();
        String path = null;

        if (scheme.equals("file")) {	// file path
            return uri.getPath();
        } else if (scheme.equalsIgnoreCase("content")) {
            if (isExternalStorageDocument(uri)) {
                path = getPathFromStringUri(context, uri.toString());
            } else if(isMediaDocument(uri)) {
                String docId = DocumentsContract.getDocumentId(uri);
                // Media document ids have the form "type:id"; the type picks the MediaStore table
                // and the id is appended to it, so "image:42" queries row 42 of the images table.
                // Any other type queries the document URI itself.
                String[] split = docId.split(":");
                String type = split[0];
                Uri external;

                if ("image".equals(type)) {
                    external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    external = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    external = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return getDataColumn(context, uri);
                }
                path = getDataColumn(context, Uri.withAppendedPath(external, split[1]));

            } else if (isMediaUri(uri)) {
                path = getDataColumn(context, uri);
            }
        }

        return path;
    }

    public static boolean isMediaUri(Uri uri) {
        return "media".equals(uri.getAuthority());
    }

    public static String getMimeType(String path) {
        // Falls back to application/octet-stream when there is no extension or the platform map
        // has no entry for it; the apk MIME type is reported as application/zip instead.
        String extension = AppUtils.getFileExtension(new File(path));
        String mimetype = "application/octet-stream";

        if (!TextUtils.isEmpty(extension)) {
            MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
            mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);
            if (mimetype != null) {
                if (mimetype.equals("application/vnd.android.package-archive")) {
                    mimetype = "application/zip";
                }
            } else {
                mimetype = "application/octet-stream";
            }
        }

        return mimetype;
    }

    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches on the lower-cased suffix, checked in the order app, audio, video, image; anything
     * unmatched, including paths without an extension, is FILES. BACKUP is never returned here.
     */
    public static FileCategory getFileCategory(String path) {
        if (path.toLowerCase().endsWith(".apk")) {
            return FileCategory.APP;
        } else if (path.toLowerCase().endsWith(".mp3") || path.toLowerCase().endsWith(".aac") || path.toLowerCase().endsWith(".wav") || path.toLowerCase().endsWith(".ogg") || path.toLowerCase().endsWith(".wma") || path.toLowerCase().endsWith(".amr") ) {
            return FileCategory.AUDIO;
        } else if (path.toLowerCase().endsWith(".mp4") || path.toLowerCase().endsWith(".rmvb") || path.toLowerCase().endsWith(".3gp") || path.toLowerCase().endsWith(".mpg") || path.toLowerCase().endsWith(".wmv") || path.toLowerCase().endsWith(".flv")) {
            return FileCategory.VIDEO;
        } else if (path.toLowerCase().endsWith(".png") || path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".bmp") || path.toLowerCase().endsWith(".jpeg")) {
            return FileCategory.IMAGE;
        }
        return FileCategory.FILES;
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Handles a URI given as a string: a bare path, a file: URI, or, on N and later, a document or
     * tree URI mapped to a path from its document id. Empty input and every other shape give null.
     */
    private static String getPathFromStringUri(Context context, String uri) {	// uri string
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        if (uri.startsWith("/")) {	// path string
            return uri;
        } else if ("file".equalsIgnoreCase(Uri.parse(uri).getScheme())) { // uri string
            return Uri.parse(uri).getPath();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && (DocumentsContract.isDocumentUri(context, Uri.parse(uri)) || DocumentsContract.isTreeUri(Uri.parse(uri)))) {
            return getPathFromDocumentUri(Uri.parse(uri));
        } else {
            return null;
        }
    }

    /**
     * External-storage document ids have the form "volume:relative/path". The primary volume maps
     * to the primary external storage directory; any other volume maps onto externalStorageRoot,
     * or onto the primary directory if that is still null. An id with nothing after the colon
     * gives the volume root.
     */
    private static String getPathFromDocumentUri(final Uri uri) {
        final String docId = DocumentsContract.getDocumentId(uri);
        final String[] id = docId.split(":");

        if ("primary".equalsIgnoreCase(id[0])) {
            if (id.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            } else {
                return Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            String path = externalStorageRoot;
            if (path != null) {
                if (id.length > 1) {
                    path = externalStorageRoot + "/" + id[1];
                }
                return path;
            } else {
                if (id.length > 1) {
                    return Environment.getExternalStorageDirectory() + "/" + id[1];
                } else {
                    return Environment.getExternalStorageDirectory().getPath();
                }
            }
        }
    }

    /**
     * Same mapping for a tree URI's document id, except that a non-primary volume uses
     * externalStorageRoot with no fallback, so getStorageRoots must have set it first.
     */
    public static String getPathFromTreeUri(final Uri uri) {
        String docId = DocumentsContract.getTreeDocumentId(uri);
        String[] id = docId.split(":");

        if ("primary".equalsIgnoreCase(id[0])) {
            if (id.length > 1) {
                return Environment.getExternalStorageDirectory() + "/" + id[1];
            } else {
                return Environment.getExternalStorageDirectory().getPath();
            }
        } else {
            if (id.length > 1) {
                return externalStorageRoot + "/" + id[1];
            } else {
                return externalStorageRoot;
            }
        }
    }

    /**
     * Reads the DATA column of the first row the URI returns; gives null when the query returns no
     * cursor or no rows.
     */
    public static String getDataColumn(Context context, Uri uri) {
        final String[] projection = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.MediaColumns.DATA
        };

        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
        String path = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex(projection[1]);
                path = cursor.getString(columnIndex);
            }
            cursor.close();
        }

        return path;
    }

    /**
     * Each label is the subfolder name under shareDir used by getCategoryPath and the backup
     * helpers.
     */
    public enum FileCategory {
        APP("app"), AUDIO("audio"), IMAGE("image"), VIDEO("video"), FILES("file"), BACKUP("backup");

        private String label;

        FileCategory(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }
    }

    /**
     * Returns shareDir/<label> and creates it on first use; for example, VIDEO gives shareDir +
     * "/video".
     */
    public static String getCategoryPath(FileCategory category) {
        File file = new File(shareDir, category.getLabel());
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getPath();
    }

    /**
     * The first entry is the primary root, made canonical through /sdcard when that is readable so
     * that linked paths compare equal. App-specific dirs from getExternalFilesDirs that lie
     * outside that root are taken to be on another volume. Four parent steps up from such a dir
     * (files, package, data, Android) give that volume's root, which is stored in
     * externalStorageRoot and added to the list.
     */
    public static ArrayList getStorageRoots(Context context) {
        if (FileUtils.storageRoots != null) {
            return FileUtils.storageRoots;
        }

        FileUtils.storageRoots = new ArrayList();
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        File sdCardDir = new File("/sdcard");
        if (sdCardDir.exists() && sdCardDir.canRead()) {
            try {
                root = sdCardDir.getCanonicalPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        String state = Environment.getExternalStorageState();
        // Roots are added here only when primary storage is mounted; otherwise the list stays
        // empty until the fallback below adds the primary root.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            FileUtils.storageRoots.add(root);
            File[] files = context.getExternalFilesDirs(null);
            if (files != null) {
                for (File f : files) {
                    if (f == null) {
                        continue;
                    }
                    String path = f.getAbsolutePath();
                    // Both the absolute and the canonical forms are checked, so a dir that reaches
                    // the primary root only through a link is still treated as primary.
                    boolean startWithRoot = path.startsWith(root);

                    try {
                        String canonicalPath = f.getCanonicalPath();
                        if (canonicalPath.startsWith(root)) {
                            startWithRoot = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (!startWithRoot) {
                        try {
                            FileUtils.externalStorageRoot = f.getParentFile().getParentFile().getParentFile().getParentFile().getAbsolutePath();
                            FileUtils.storageRoots.add(FileUtils.externalStorageRoot);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }

        // Ensures at least one root, the primary one, even when storage is reported as not
        // mounted.
        if (FileUtils.storageRoots.size() == 0) {
            FileUtils.storageRoots.add(root);
        }

        return FileUtils.storageRoots;
    }

    /**
     * getPackageInfo throws NameNotFoundException for a package it cannot find, which is reported
     * as false.
     */
    public static boolean isPackageInstalled(Context context, String packagename) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packagename, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads a system property by reflection on the hidden SystemProperties class; an empty value
     * or any reflection failure gives false.
     */
    public static boolean isMiui() {
        try {
            Class<?> classType = Class.forName("android.os.SystemProperties");
            Method method = classType.getMethod("get", new Class<?>[] {String.class});
            String version = (String)method.invoke(classType, new Object[] {"ro.miui.ui.version.name"});
            return version != null && !version.isEmpty();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Compares Build.MANUFACTURER case-insensitively against one vendor name; a null manufacturer
     * gives false.
     */
    public static boolean isSamsung() {
        String manufacturerString = Build.MANUFACTURER;
        if (manufacturerString != null) {
            return manufacturerString.toLowerCase().equals("samsung");
        }
        return false;
    }

    public static void openFileLocation(Context context, String path) {
        openFolderInFileManager(context, path);
    }

    /**
     * On that vendor's devices, launches its file manager with a start-path extra when the app is
     * installed. Elsewhere, sends ACTION_VIEW on a FileProvider URI with a wildcard type if some
     * activity resolves it. If neither starts, the system downloads screen is opened, and a toast
     * is shown if that fails too.
     */
    public static void openFolderInFileManager(Context context, String path) {
        if (isSamsung()) {
            Intent samsung = context.getPackageManager().getLaunchIntentForPackage("com.sec.android.app.myfiles");
            if (samsung != null) {
                samsung.setAction("samsung.myfiles.intent.action.LAUNCH_MY_FILES");
                samsung.putExtra("samsung.myfiles.intent.extra.START_PATH", path);
                context.startActivity(samsung);
                return;
            }
        } else {
            Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "*/*");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                return;
            }
        }

        // Fall back to the system downloads view
        try {
            context.startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_no_download_manager, Toast.LENGTH_SHORT).show();
        }
    }

    public static void openFile(Context context, String path) {
        File file = new File(path);
        if (file.isDirectory()) {
            openFileLocation(context, path);
        } else if (file.getName().endsWith(".apks")) {
            String name = file.getName();
            if (file.getName().indexOf("_") > 0) {
                name = file.getName().substring(0, file.getName().indexOf("_"));
            }
            context.startActivity(new Intent(context, InstallApksActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.fromFile(file)).putExtra("name", name));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimetype = "application/octet-stream";
            String extension = AppUtils.getFileExtension(new File(path));
            if (!TextUtils.isEmpty(extension)) {
                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                mimetype = mimeTypeMap.getMimeTypeFromExtension(extension);
                if (mimetype == null) {
                    mimetype = "application/octet-stream";
                }
            }

            // From N on, handing a file: URI to another app raises FileUriExposedException, so a
            // FileProvider content URI with a read grant is used instead; earlier versions keep
            // the plain file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(contentUri, mimetype);
            } else {
                intent.setDataAndType(Uri.fromFile(new File(path)), mimetype);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(context, R.string.toast_file_not_open, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the label and package of the .apk file a URI points at. Anything else, or an archive
     * PackageManager cannot parse, gives null.
     */
    public static AppUtils.ApkInfo getApkInfo(Context context, Uri uri) {
        // Only URIs that getPathFromUri turns into a path ending in .apk are read; all others
        // return null before the archive is touched.
        String path = getPathFromUri(context, uri);
        if (path == null || !path.toLowerCase().endsWith(".apk")) {
            return null;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
        if (packageInfo == null || packageInfo.applicationInfo == null) {
            return null;
        }
        // loadLabel resolves the label through these paths, which must point at the archive.
        packageInfo.applicationInfo.sourceDir = path;
        packageInfo.applicationInfo.publicSourceDir = path;
        AppUtils.ApkInfo info = new AppUtils.ApkInfo();
        info.name = packageInfo.applicationInfo.loadLabel(pm).toString();
        info.packageName = packageInfo.packageName;
        info.path = path;
        return info;
    }
}
