/*
 * Static helpers that find .apk and .apks files in a document tree, read their labels, versions
 * and icons, copy or zip them, and install them. A folder scan goes through collectApkFiles, then
 * loadApkInfos turns each file into an ApkInfo, using the package manager for a plain .apk and
 * parseApksInfo's manifest read of the inner base.apk for an .apks. loadApkIconWithEntry takes an
 * icon entry path, such as the iconEntryPath parseApksInfo records, and readBaseApkIcon decodes
 * that entry. A plain .apk is installed by opening the system installer on a FileProvider URI,
 * while an .apks is streamed entry by entry into one PackageInstaller session through
 * installFromStream and writeSessionEntry, and the outcome arrives through the caller's
 * PendingIntent. getFilePath turns document URIs into file-system paths, which ZipFile,
 * FileInputStream and getPackageArchiveInfo need.
 */
package app.share;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import com.lanlera.shareapps.R;

import model.FileItem;
import manifest.ApkManifest;
import reader.ApkManifestReader;
import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Declared abstract only so it cannot be instantiated; every member is static.
 */
public abstract class AppUtils {
	
	/**
	 * loadApkInfos calls this once for each file it parsed without an exception, on the thread
	 * that called loadApkInfos.
	 */
	public static interface ApkInfoCallback{
		void  onApkInfoLoaded(ApkInfo apkInfo);
	}
	
	/**
	 * Copies the bytes behind uri into file's document in 100 KB chunks; returns true only after
	 * the final flush succeeds, and false if opening, reading or writing throws.
	 */
	public static boolean copyUriToFile(Context context, Uri uri, DocumentFile file) {
		InputStream inputStream = null;
		OutputStream output = null;
		BufferedInputStream input = null;
		BufferedOutputStream writer = null;
		try {
			inputStream = context.getContentResolver().openInputStream(uri);
			input = new BufferedInputStream(inputStream);

			output = context.getContentResolver().openOutputStream(file.getUri());
			writer = new BufferedOutputStream(output);
			byte[] buffer = new byte[1024 * 100];
			int len = 0;
			while ((len = input.read(buffer)) != -1) {
				writer.write(buffer, 0, len);
			}
			writer.flush();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				// The buffered wrappers are closed before the streams they wrap, so any buffered
				// bytes are written out first.
				if (input != null) input.close();
				if (writer != null) writer.close();
				if (output != null) output.close();
				if (inputStream != null) inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return false;
	}
    
	// Stores the given files uncompressed in one zip; returns whether any file was added
	public static boolean packSplitsIntoZip(Context context, List<String> list, DocumentFile zipFile) {
		FileInputStream in = null;
		BufferedInputStream bis = null;
		ZipOutputStream zip = null;
		boolean packed = false;
		try {
			// Opening the target document truncates or creates it through the content resolver; a
			// failure here skips the loop and returns false.
			OutputStream output = context.getContentResolver().openOutputStream(zipFile.getUri());
			zip = new ZipOutputStream(output);
			zip.setLevel(Deflater.NO_COMPRESSION);
			for (String path : list) {
				File src = new File(path);
				DebugLog.logWithTag("AppUtils", "extractSplits: src " + src);
				// Each entry is named by the file's base name only, so two paths ending in the
				// same name give a duplicate entry, which ZipOutputStream rejects with a
				// ZipException; that file is then skipped and the rest are still added.
				ZipEntry zipEntry = new ZipEntry(src.getName());
				try {
					zip.putNextEntry(zipEntry);
					in = new FileInputStream(src);
					bis = new BufferedInputStream(in);
					byte[] buff = new byte[1024 * 100];
					int len = 0;
					while ((len = bis.read(buff)) != -1) {
						zip.write(buff, 0, len);
					}
					zip.closeEntry();
					packed = true;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (bis != null) bis.close();
					if (in != null) in.close();
				}
			}
			// The finally block still runs after this return, so finish() writes the zip's central
			// directory before the result reaches the caller.
			return packed;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (zip != null) {
					zip.finish();
					zip.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return packed;
	}
	
	/**
	 * Returns null when the path cannot be parsed, because the resulting NullPointerException is
	 * caught.
	 */
	public static Drawable loadApkIcon(Context context, String apkPath) {
		Drawable drawable = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
			// Pointing both source dirs at the archive lets loadIcon read the icon resource from
			// the file on disk rather than from an installed package.
			packageInfo.applicationInfo.sourceDir = apkPath;
			packageInfo.applicationInfo.publicSourceDir = apkPath;
			Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
			if (icon == null) icon = packageInfo.applicationInfo.loadLogo(pm);
			drawable = icon;
			if (icon == null || !(icon instanceof BitmapDrawable)) {
				return icon;
			}
			Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
			// Scale icons larger than a 192x192 ARGB bitmap
			if((bitmap.getRowBytes() * bitmap.getHeight()) > 48 * 4 * 48 * 4 * 4) {
				Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 48 * 4, 48 * 4, false);
				return new BitmapDrawable(context.getResources(), bmp);
			}
			return icon;
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
		}
		return drawable;
	}
	
	/**
	 * For an .apks, entry is the path of the icon inside its base.apk; any other path is handled
	 * like loadApkIcon. The suffix check is case-sensitive, so ".APKS" takes the package-manager
	 * branch.
	 */
	public static Drawable loadApkIconWithEntry(Context context, String apkPath, String entry) {
		Drawable drawable = null;
		if(apkPath.endsWith(".apks")) {
			Bitmap bmp = readBaseApkIcon(context, apkPath, entry);
			if(bmp != null) drawable = new BitmapDrawable(context.getResources(), bmp);
		} else {
			try {
				PackageManager pm = context.getPackageManager();
				PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath, 0);
				packageInfo.applicationInfo.sourceDir = apkPath;
				packageInfo.applicationInfo.publicSourceDir = apkPath;
				Drawable icon = packageInfo.applicationInfo.loadIcon(pm);
				if (icon == null) icon = packageInfo.applicationInfo.loadLogo(pm);
				drawable = icon;
				if (icon == null || !(icon instanceof BitmapDrawable)) {
					return icon;
				}
				Bitmap bitmap = ((BitmapDrawable) icon).getBitmap();
				if((bitmap.getRowBytes() * bitmap.getHeight()) > 48 * 4 * 48 * 4 * 4) {
					Bitmap bmp = Bitmap.createScaledBitmap(bitmap, 48 * 4, 48 * 4, false);
					return new BitmapDrawable(context.getResources(), bmp);
				}
				return icon;
			} catch (Exception e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
			}
		}
		return drawable;
	}
	
	
	// Recursively collects .apk and .apks files below the given folder
	public static void collectApkFiles(DocumentFile file, List<DocumentFile> list) {
		DocumentFile[] files = file.listFiles();
		if (files == null || files.length == 0) return;
		for (DocumentFile f : files) {
			if (f.isDirectory()) {
				collectApkFiles(f, list);
				continue;
			}
			String name = f.getName();
			if (TextUtils.isEmpty(name)) continue;
			// The extension test ignores case, so "App.APK" is collected too.
			if (name.toLowerCase().endsWith(".apk") || name.toLowerCase().endsWith(".apks")) {
				list.add(f);
			}
		}
	}
	
	/**
	 * Only names starting with prefix (case-sensitive) are kept; a file whose name is null throws
	 * inside the try and is skipped.
	 */
	public static List<ApkInfo> listApksWithPrefix(Context context, String prefix) {
	    List<ApkInfo> list = new ArrayList<>();
		List<DocumentFile> files = new ArrayList<>();
		collectApkFiles(FileUtils.getBackupDocument(), files);
		for (DocumentFile file : files) {
			try {
				if (file.getName().startsWith(prefix)) {
					ApkInfo item = new ApkInfo();
					item.file = file;
					item.lastModified = file.lastModified();
					list.add(item);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		FileItem.sort(list, 4);
		return list;
	}
	
    /**
     * Runs synchronously over the whole tree; each file that fails to parse is logged and gets no
     * callback.
     */
    public static void loadApkInfos(DocumentFile folder, Context context, ApkInfoCallback callback) {
		PackageManager pm = context.getPackageManager();
		List<DocumentFile> files = new ArrayList<>();
		collectApkFiles(folder, files);
		try {
		    DisplayMetrics dm = new DisplayMetrics();
            dm.setToDefaults();
            for (DocumentFile file : files) {
                try {
                    String path = getFilePath(file);
                    ApkInfo apkInfo = new ApkInfo();
                    apkInfo.name = "";
                    if (path.endsWith(".apks")) {
                        // parseApksInfo returns null when the archive has no readable base.apk;
                        // the next access to apkInfo.name then throws, and that file is skipped.
                        apkInfo = parseApksInfo(path);
                        } else {
                            PackageInfo packageInfo = pm.getPackageArchiveInfo(path, 0);
                        apkInfo.name = "";
                        apkInfo.packageName = packageInfo.packageName;
                        apkInfo.versionCode = packageInfo.versionCode;
                        apkInfo.versionName = packageInfo.versionName;
                        packageInfo.applicationInfo.sourceDir = path;
                        packageInfo.applicationInfo.publicSourceDir = path;
                        CharSequence label = packageInfo.applicationInfo.loadLabel(pm);
                        if (label != null) apkInfo.name = label.toString();
                    }
                    // With no label, the display name falls back to the file name up to its first
                    // underscore: "Maps_1.2.apk" becomes "Maps". A name that starts with "_" or
                    // has no underscore is kept whole.
                    if (TextUtils.isEmpty(apkInfo.name)) {
                        String name = file.getName();
                        int index = name.indexOf('_');
                        if (index > 0) name = name.substring(0, index);
                        apkInfo.name = name;
                    }
                    apkInfo.file = file;
                    apkInfo.lastModified = file.lastModified();
                    // The date text uses the device's default locale and time zone.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    apkInfo.modifiedDate = formatter.format(new Date(apkInfo.lastModified));
                    apkInfo.size = file.length();
                    apkInfo.sizeText = formatFileSize(apkInfo.size);
                    if (callback != null) callback.onApkInfoLoaded(apkInfo);
                } catch (Exception e) {
                    e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	    
	// Reads the manifest of the base.apk inside an .apks archive
	public static ApkInfo parseApksInfo(String apksFile) throws IOException {
    	ApkInfo apkInfo = null;
		ZipFile zipFile = new ZipFile(apksFile);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry zipEntry = null;
			while (entries.hasMoreElements()) {
				zipEntry = entries.nextElement();
				if (!zipEntry.getName().equalsIgnoreCase("base.apk")) continue;
				// ZipFile gives random access, so the reader can open the nested base.apk entry
				// directly.
				ApkManifestReader reader = new ApkManifestReader(zipFile, zipEntry);
				ApkManifest manifest = reader.read();
				if (manifest != null) {
				    apkInfo = new ApkInfo();
					if (manifest.getLabel() != null) apkInfo.name = manifest.getLabel();
					apkInfo.packageName = manifest.getPackageName();
					apkInfo.versionCode = manifest.getVersionCode();
					apkInfo.versionName = manifest.getVersionName();
					apkInfo.iconEntryPath = manifest.getIconPath();
				}
			}
		} finally {
			zipFile.close();
		}
		return apkInfo;
    }
	    
    /**
     * Returns null when the package is not installed, since the lookup failure is caught. size
     * counts only the base APK at publicSourceDir, and lastModified holds the first-install time
     * rather than a file time.
     */
    public static InstalledAppInfo getInstalledAppInfo(Context context, String name) {
		InstalledAppInfo appInfo = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(name, 0);
			appInfo = new InstalledAppInfo();
			appInfo.name = packageInfo.applicationInfo.loadLabel(pm).toString();
			appInfo.packageName = packageInfo.packageName;
			appInfo.versionName = packageInfo.versionName;
			appInfo.versionCode = packageInfo.versionCode;
			appInfo.icon = packageInfo.applicationInfo.loadIcon(pm);
			appInfo.sourceDir = packageInfo.applicationInfo.publicSourceDir;
			appInfo.system = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
			File file = new File(appInfo.sourceDir);
			appInfo.size = file.length();
			appInfo.sizeText = formatFileSize(appInfo.size);
			appInfo.lastModified = packageInfo.firstInstallTime;
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			appInfo.modifiedDate = formatter.format(new Date(appInfo.lastModified));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return appInfo;
	}
	    
	/**
	 * Returns the lower-cased text after the last dot, or "" for null, for a leading-dot name such
	 * as ".nomedia", or for a trailing dot.
	 */
	public static String getFileExtension(File file) {
		String ext = "";
		if (file != null) {
			String name = file.getName();
			int index = name.lastIndexOf('.');
			if (index > 0 && (index + 1) < name.length()) {
				ext = name.substring(index + 1).toLowerCase();
			}
		}
		return ext;
	}
		
	/**
	 * Same rule as getFileExtension, applied to a document's display name.
	 */
	public static String getEntryExtension(DocumentFile file) {
		String ext = "";
		if (file != null) {
			String name = file.getName();
			int index = name.lastIndexOf('.');
			if (index > 0 && (index + 1) < name.length()) {
				ext = name.substring(index + 1).toLowerCase();
			}
		}
		return ext;
	}
	
	 /**
	  * The unit thresholds are 1000 times a power of 1024, but values are divided by powers of
	  * 1024. Example: 1500 bytes is 1.46 KB and prints "1 KB"; 1572864 bytes is 1.5 MB and prints
	  * "1.5 MB". The largest bound, 1000 * 1024 * 1024, still fits in an int.
	  */
	 public static String formatFileSize(long size) {
		 if (size < 1000) return size + " B";
		 if (size >= 1000 && size < 1000 * 1024) {
			 return new DecimalFormat("#").format(size / 1024.0) + " KB";
		 }
		 if (size >= 1000 * 1024 && size < 1000 * 1024 * 1024) {
			 return new DecimalFormat("#.0").format(size / 1024.0 / 1024.0) + " MB";
		 }
		 return new DecimalFormat("#.00").format(size / 1024.0 / 1024.0 / 1024.0) + " GB";
	 }
	
	/**
	 * Returns null when there is no base.apk, the icon entry is missing, or BitmapFactory cannot
	 * decode it. The iconPath match is exact and case-sensitive.
	 */
	public static Bitmap readBaseApkIcon(Context context, String apksFile, String iconPath) {
		Bitmap bitmap = null;
		ZipFile zipFile = null;
		InputStream inputStream = null;
		try {
			zipFile = new ZipFile(apksFile);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			ZipEntry zipEntry = null;
			while (entries.hasMoreElements()) {
				zipEntry = entries.nextElement();
				if (!zipEntry.getName().equalsIgnoreCase("base.apk")) continue;
				inputStream = zipFile.getInputStream(zipEntry);
				// A zip nested inside another cannot be opened with ZipFile, so base.apk's entries
				// are scanned one after another until iconPath is reached.
				ZipInputStream zipInput = new ZipInputStream(inputStream);
				ZipEntry entry = zipInput.getNextEntry();
				while (entry != null) {
					if (entry.getName().equals(iconPath)) {
						// Decodes straight from the current entry; ZipInputStream reports end of
						// stream at the end of that entry.
						bitmap = BitmapFactory.decodeStream(zipInput);
						break;
					}
					entry = zipInput.getNextEntry();
				}
				zipInput.close();
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closing the zip also closes the entry stream opened from it.
			try {
				if (zipFile != null) zipFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
    
	/**
	 * Returns "" for null; a "file" URI already holds the path, and any other URI is treated as a
	 * storage document URI.
	 */
	public static String getFilePath(DocumentFile file) {
		if (file == null) return "";
		if ("file".equalsIgnoreCase(file.getUri().getScheme())) {
			return file.getUri().getPath();
		}
		return getUriPath(file.getUri());
	}
    
    /**
     * Documents on the "primary" volume map to a path under it: "primary:Download/a.apk" becomes
     * "<external storage>/Download/a.apk". Any other volume, such as an SD card, is mounted under
     * /storage: "1234-5678:Download/a.apk" becomes "/storage/1234-5678/Download/a.apk".
     */
    private static String getUriPath(Uri uri) {
		String path = "";
		// DocumentsContract throws IllegalArgumentException for a URI that is not a document URI,
		// and getFilePath does not catch it. A non-primary id without a colon yields "".
		String documentId = DocumentsContract.getDocumentId(uri);
		String[] split = documentId.split(":");
		String type = split[0];
		if ("primary".equalsIgnoreCase(type)) {
		    if (split.length > 1) {
				path = Environment.getExternalStorageDirectory() + "/" + split[1];
				} else {
					path = Environment.getExternalStorageDirectory().getPath();
				}
			} else if (split.length > 1) {
				path = "/storage/" + type + "/" + split[1];
			}
		return path;
	}
	
	/**
	 * Any .apks failure shows the cannot_parse toast. A plain .apk needs a path that this app's
	 * FileProvider (authority packageName + ".fileprovider") is set up to share; otherwise
	 * getUriForFile throws before the try.
	 */
	public static void installApk(Context context, DocumentFile apkFile, PendingIntent intent) {
		if (apkFile.getName().toLowerCase().endsWith(".apks")) {
			try {
				installApksFile(context, apkFile, intent);
			} catch (Exception e) {
				e.printStackTrace();
				Toast.makeText(context, context.getString(R.string.cannot_parse), Toast.LENGTH_LONG).show();
			}
			return;
		}
		Intent installIntent = new Intent();
		installIntent.setAction(Intent.ACTION_VIEW);
		// NEW_TASK is needed when context is not an Activity.
		installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		File apk = new File(getFilePath(apkFile));
		Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
		installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
		// Grants the installer read access to the content URI, which it could not open otherwise.
		installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    try {
			context.startActivity(installIntent);
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(context, context.getString(R.string.cannot_parse), Toast.LENGTH_LONG).show();
		}
	}
    
	// Writes every zip entry of the stream into one install session and commits it
	public static boolean installFromStream(Context context, InputStream inputStream, PendingIntent intent) throws IOException {
		int sessionId = 0;
		PackageInstaller installer = context.getPackageManager().getPackageInstaller();
		PackageInstaller.SessionParams sessionParams = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
		sessionId = installer.createSession(sessionParams);
		ZipInputStream zipInput = new ZipInputStream(inputStream);
		try {
			ZipEntry zipEntry = zipInput.getNextEntry();
			while (zipEntry != null) {
				String entryName = zipEntry.getName();
				// getSize() can be -1 when the stream has not yet read the size; the session
				// accepts -1 as an unknown length.
				long entrySize = zipEntry.getSize();
				writeSessionEntry(installer, sessionId, entryName, zipInput, entrySize);
				zipEntry = zipInput.getNextEntry();
			}
		    zipInput.closeEntry();
		} catch (IOException e) {
			// Abandoning the session discards the partly written APKs before the error is
			// rethrown.
			installer.abandonSession(sessionId);
			throw e;
		} finally {
			// Closing the ZipInputStream also closes the stream passed in, so callers need not
			// close it.
			zipInput.close();
		}
		PackageInstaller.Session session = installer.openSession(sessionId);
		IntentSender sender = intent.getIntentSender();
		session.commit(sender);
		session.close();
		return true;
	}
    
    /**
     * The .apks file is read as a stream, so each inner APK is copied into the session without
     * being extracted to disk.
     */
    public static boolean installApksFile(Context context, DocumentFile apksFile, PendingIntent intent) throws IOException {
		String path = getFilePath(apksFile);
		InputStream inputStream = new FileInputStream(path);
		return installFromStream(context, inputStream, intent);
	}
	
	/**
	 * inputStream must be positioned at one zip entry; reads stop at that entry's end, so only
	 * that entry's bytes go to the session file called name. This handle is closed afterwards, but
	 * the session stays open under sessionId until it is committed or abandoned.
	 */
	private static boolean writeSessionEntry(PackageInstaller installer, int sessionId, String name, InputStream inputStream, long length)
            throws IOException {
		PackageInstaller.Session session = installer.openSession(sessionId);
		try (OutputStream out = session.openWrite(name, 0, length)) {
			byte[] buffer = new byte[1024 * 64];
			int count = 0;
			while ((count = inputStream.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			// fsync makes sure the written bytes are persisted before the session is later
			// committed.
			session.fsync(out);
		} finally {
			session.close();
		}
		return true;
	}

    /**
     * Returns false when the package is not installed as well as for non-system apps.
     */
    public static boolean isSystemApp(Context context, String packageName) {
		boolean result = false;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
			result = (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
    
     /**
      * iconEntryPath is set only for .apks files, by parseApksInfo, and names the icon inside
      * base.apk.
      */
     public static class ApkInfo extends AppInfo {
		public DocumentFile file;
		public String iconEntryPath;
	}
    
   /**
    * sourceDir holds the base APK path from publicSourceDir, and system comes from FLAG_SYSTEM.
    */
   public static class InstalledAppInfo extends AppInfo {
		public String sourceDir;
		public boolean system;
		public List entries;
		public List splits = new ArrayList();
    }
    
    /**
     * Shared fields for both kinds of item; in this class only getInstalledAppInfo sets icon, so
     * ApkInfo values from loadApkInfos leave it null.
     */
    public static abstract class AppInfo extends FileItem {
		public String packageName;
		public String versionName;
	    public long versionCode;
		public String modifiedDate;
	    public String sizeText;
		public Drawable icon;
	}

}
