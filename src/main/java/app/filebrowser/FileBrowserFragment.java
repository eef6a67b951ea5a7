/*
 * Browses device storage as a list and lets the user pick files to share. FileBrowserFragment
 * holds the shared state (selected paths, root and current path) and, for each folder opened,
 * creates a nested FolderFragment that lists that folder's entries in the order set by a sort mode
 * kept in AppSettings. Tapping a folder row calls back into openFolder, and tapping a file toggles
 * it in selectedPaths. Checking a folder runs a ScanTask that walks the whole subtree in the
 * background and adds or removes each path it finds. After each change updateActionBar recounts
 * the selected regular files, and shareSelectedFiles turns the set into URIs plus one MIME type
 * for shareList.
 */
package app.filebrowser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.BaseShareFragment;
import com.lanlera.shareapps.BaseImageLoadingFragment;
import com.lanlera.shareapps.R;

import app.settings.AppSettings;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

import model.FileItem;

import app.share.AppUtils;
import app.share.ThreadPoolTask;
import app.share.MediaUtils;
import app.share.FileUtils;

public class FileBrowserFragment extends BaseShareFragment {


    private Context context;
    protected Button shareButton;
    protected Button clearButton;
    protected LinearLayout actionBar;
    protected LinearLayout pathLayout;
    protected HorizontalScrollView pathScroll;
    public Bitmap imageIcon;
    public Bitmap apkIcon;
    /**
     * Absolute path strings shared by every FolderFragment. It can hold folder paths as well as
     * file paths, because ScanTask adds each folder it walks, so readers filter with isFile where
     * it matters.
     */
    public Set selectedPaths = new HashSet();
    /**
     * Marks the virtual root that loadFiles fills with storage roots when there are several of
     * them; onViewCreated overwrites it with the storage path when there is exactly one.
     */
    public String rootPath = "/device";
    /**
     * Changed by path-bar clicks, folder-row clicks and FolderFragment.onResume, and reopened by
     * onViewCreated, so it survives view recreation.
     */
    public String currentPath = rootPath;

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion, so deep trees cannot
     * overflow the call stack. The result includes every folder visited (the root first), not only
     * files. Files whose names start with "." are skipped, but folders are pushed whatever their
     * name. A path that cannot be listed (unreadable, or a plain file) contributes only itself.
     * Example: /a holding b.txt and folder c, where c holds .x and d gives [/a, /a/b.txt, /a/c,
     * /a/c/d], with sibling order following listFiles.
     */
    public static ArrayList listFilesRecursively(File rootDir) {
        ArrayList fileList = new ArrayList();
        Stack<File> folderStack = new Stack<File>();
        folderStack.push(rootDir);

        while (!folderStack.empty()) {
            File curFile = folderStack.pop();
            fileList.add(curFile.getPath());
            File[] children = curFile.listFiles();
            if (children != null) {
                for (File file : children) {
                    if (file.isFile()) {
                        if (!file.getName().startsWith(".")) {// hide
                            fileList.add(file.getPath());
                        }
                    } else
                        folderStack.push(file);
                }
            }

        }
        return fileList;
    }

    /**
     * Directories are tested first, then the lowercased name is matched by suffix in the order
     * shown. So "Report.PDF" gets the pdf icon and "backup.tar.gz" the archive icon. A name
     * matching none of the suffixes falls through to the generic icon.
     */
    public static int getFileIconRes(File file) {
        String filename = file.getName();
        if (file.isDirectory()) {
            return R.drawable.f099_folder_closed;
        } else if (filename.toLowerCase().endsWith(".pdf")) {
            return R.drawable.f023_file_pdf;
        } else if (filename.toLowerCase().endsWith(".txt")) {
            return R.drawable.f048_file_text;
        } else if (filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".xlsx")) {
            return R.drawable.f021_file_excel;
        } else if (filename.toLowerCase().endsWith(".zip") || filename.toLowerCase().endsWith(".rar") || filename.toLowerCase().endsWith(".gz")) {
            return R.drawable.f016_file_archive;
        } else if (filename.toLowerCase().endsWith(".doc") || filename.toLowerCase().endsWith(".docx") || filename.toLowerCase().endsWith(".wps")) {
            return R.drawable.f022_file_document;
        } else if (filename.toLowerCase().endsWith(".ppt") || filename.toLowerCase().endsWith(".pptx")) {
            return R.drawable.f029_file_powerpoint;
        } else if (filename.toLowerCase().endsWith(".html") || filename.toLowerCase().endsWith(".xml")) {
            return R.drawable.f038_file_xml;
        } else if (filename.toLowerCase().endsWith(".mp3") || filename.toLowerCase().endsWith(".aac")
                || filename.toLowerCase().endsWith(".wav") || filename.toLowerCase().endsWith(".ogg")
                || filename.toLowerCase().endsWith(".wma") || filename.toLowerCase().endsWith(".amr")
                || filename.toLowerCase().endsWith(".flac")) {
            return R.drawable.f027_file_music;
        } else if (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".rmvb")
                || filename.toLowerCase().endsWith(".3gp") || filename.toLowerCase().endsWith(".mpg")
                || filename.toLowerCase().endsWith(".wmv") || filename.toLowerCase().endsWith(".flv")) {
            return R.drawable.f035_file_video;
        } else if (filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg")
                || filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".jpeg")) {
            return R.drawable.f028_file_photo;
        } else if (filename.toLowerCase().endsWith(".apk")) {
            return R.drawable.f011_file_android;
        } else {
            // generic file icon
            return R.drawable.file_generic;
        }
    }

    /**
     * Counts only paths that are regular files right now. Folder paths added by ScanTask, and
     * paths deleted since they were selected, are not counted, so the number can be lower than
     * selectedPaths.size().
     */
    private int countSelectedFiles() {
        int count = 0;
        for (String filePath : (Set<String>) selectedPaths) {
            File file = new File(filePath);
            if (file.isFile()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Looks up the thumbnail row whose IMAGE_ID matches. The id is a long concatenated into the
     * selection, so no quoting is needed.
     */
    public static String getThumbnailPath(Context context, long imageId) {
        String thumbnailPath = null;
        // 根据Id在缩略图表中查询对应缩略图的路径
        String[] projection = { MediaStore.Images.Thumbnails._ID,
                MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA };
        String selection = MediaStore.Images.Thumbnails.IMAGE_ID + "="
                + imageId;

        Cursor cursor = context.getContentResolver().query(
                MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection,
                selection, null, null);
        // A null cursor means no query result at all, so there is nothing to close.
        if (cursor == null)
            return null;
        // Only the first matching row is used, and its path is returned only if that file still
        // exists on disk. No row, or a missing file, leaves the result null.
        if (cursor.moveToFirst()) {

            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));// 取出文件的绝对路径
            if ((new File(path)).exists()) {
                thumbnailPath = path;
            }

        }
        cursor.close();
        return thumbnailPath;

    }

    /**
     * Uses the same four extensions that getFileIconRes maps to the photo icon, compared
     * case-insensitively, so a name that is thumbnailed and a name that gets the photo icon agree.
     */
    public static boolean isImageFile(String filename) {
        return filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg")
                || filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".jpeg");
    }

    public static boolean isRtl() {
        return isRtlLocale(Locale.getDefault());
    }

    /**
     * Judges direction from the first character of the locale's display name. For an Arabic
     * default locale that character is Arabic, giving DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC and so
     * true; a Latin first letter gives left-to-right and false.
     */
    public static boolean isRtlLocale(final Locale locale) {
        final int dir = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * When getChildFragmentManager().getBackStackEntryCount() is greater than 1, popBackStack() is called on the same object and true is returned
     * without asking the superclass. In every other case, including an exception from these calls,
     * which is printed and swallowed, the superclass decides.
     */
    @Override
    public boolean canShare() {
        try {
            FragmentManager fm = getChildFragmentManager();
            if (fm.getBackStackEntryCount() > 1) {
                fm.popBackStack();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.canShare();
    }

    /**
     * Converts the photo and apk drawables into bitmaps once, so FolderFragment rows can use them
     * as placeholder icons while real thumbnails load. getStorageRoots is called here before
     * onViewCreated and updatePathBar read it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setMenuVisibility(true);
        context = getContext();
        FileUtils.getStorageRoots(context);
        imageIcon = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.f028_file_photo)).getBitmap();
        apkIcon = ((BitmapDrawable) getResources().getDrawable(
                R.drawable.f011_file_android)).getBitmap();
    }

    /**
     * The menu is cleared before inflating, so repeated calls do not stack duplicate sort and
     * select-all items.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_folder, menu);
    }

    /**
     * attachToRoot is false because the framework attaches the returned view to container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_file_browser, container, false);
    }


    private void onShareClick(View v) {
        shareSelectedFiles();
    }

    private void onClearClick(View v) {
        clearSelection();
    }

    /**
     * After the superclass call, the same flag is forwarded to each fragment in getChildFragmentManager().getFragments(), so
     * nested FolderFragments follow this fragment. Any exception from that lookup is printed and
     * ignored.
     */
    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        try {
            List<Fragment>  fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    fragment.setMenuVisibility(menuVisible);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the selection whenever onStop runs. clearSelection uses actionBar, which is only
     * assigned in onViewCreated, so it depends on onViewCreated having run first.
     */
    @Override
    public void onStop() {
        super.onStop();
        clearSelection();
    }

    /**
     * Buttons are wired through method references to onShareClick and onClearClick.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        shareButton = view.findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this::onShareClick);
        clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(this::onClearClick);
        pathLayout = view.findViewById(R.id.pathLayout);
        pathScroll = view.findViewById(R.id.path_scroll);
        actionBar = view.findViewById(R.id.action_bar);
        // With a single storage path, that path becomes both root and current path, so the list
        // and the breadcrumb start inside it. With several, rootPath keeps its virtual value and
        // loadFiles lists the storage roots instead.
        if (FileUtils.getStorageRoots(context).size() == 1) {
            currentPath = rootPath = (String) FileUtils.getStorageRoots(context).get(0);
        }
        openFolder(currentPath);
    }

    /**
     * Returns an apk's own icon, or for images a bitmap drawable, and null for every other type or
     * when decoding fails. Images prefer the MediaStore thumbnail: the media row is found by its
     * DATA path, its _ID leads to getThumbnailPath, and that file is decoded as RGB_565 (2 bytes
     * per pixel instead of 4).
     */
    public static Drawable getFileDrawable(Context context, String pathName) {
        Drawable iconDrawable = null;
        if (pathName.toLowerCase().endsWith(".apk")) {
            iconDrawable = AppUtils.loadApkIcon(context, pathName);
        } else if (isImageFile(pathName)) {
            String[] projection = {MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA, };
            // The path is passed as a selection argument, not concatenated, so quotes or other
            // characters in file names cannot break the query.
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = {pathName};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection, selection, selectionArgs,
                    null);
            Bitmap bitmap = null;
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    long imageId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String imagePath = getThumbnailPath(context, imageId);
                    if (imagePath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bitmap = BitmapFactory.decodeFile(imagePath, options);
                    }
                }
                cursor.close();
            }
            // Without an indexed thumbnail, the original file is decoded down-sampled with 256 by
            // 256 as the requested size, to bound memory for large photos.
            if (bitmap == null) {
                bitmap = MediaUtils.decodeScaledBitmap(pathName, 256, 256);
            }
            if (bitmap != null) {
                Resources res = context.getResources();
                iconDrawable = new BitmapDrawable(res, bitmap);
            }
        }

        return iconDrawable;
    }

    /**
     * Each folder gets its own FolderFragment, which reads the path back from the "curPath" key in
     * its onViewCreated. The transaction is tagged "FolderFragment".
     */
    public void openFolder(String path) {
        Fragment fragment = new FolderFragment();
        Bundle bundle = new Bundle();
        bundle.putString("curPath", path);
        fragment.setArguments(bundle);
        getChildFragmentManager().beginTransaction().replace(R.id.folder_container, fragment).addToBackStack("FolderFragment").commit();
    }

    /**
     * Rebuilds the breadcrumb from scratch. The first label is the root, with its arrow hidden and
     * tagged with rootPath, and every label's tag holds the full path it opens. pathClick opens
     * the tagged path only when it differs from currentPath, so tapping the current folder does
     * nothing.
     */
    public void updatePathBar(String path) {
        pathLayout.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View convertView = inflater.inflate(R.layout.path_label, pathLayout, false);
        TextView txtName = convertView.findViewById(R.id.path_name);
        convertView.findViewById(R.id.arrow).setVisibility(View.GONE);
        txtName.setText(R.string.root_dir);
        txtName.setTag(rootPath);
        pathLayout.addView(convertView);
        View.OnClickListener pathClick = new View.OnClickListener() {
            public void onClick(View v) {
                TextView path = v.findViewById(R.id.path_name);
                String newPath = (String) path.getTag();
                if (!newPath.equals(currentPath)) {
                    currentPath = newPath;
                    openFolder(currentPath);
                }
            }
        };
        convertView.setOnClickListener(pathClick);
        // Leading segments stay hidden until the first storage root is reached, and once enabled
        // becomes true it stays true. Example with one root /storage/emulated/0 and path
        // /storage/emulated/0/DCIM/Camera: /storage, /storage/emulated and /storage/emulated/0
        // itself (equal length) stay off, so the labels are root, DCIM, Camera.
        if (!path.equals(rootPath)) {
            String[] names = path.split(File.separator);
            String fullPath = "";
            boolean enabled = false;
            for (String name : names) {
                if (!name.isEmpty()) {
                    fullPath = fullPath + File.separator + name;
                    // path segments are shown only from the first storage root on
                    if (!enabled) {
                        // With several roots, a segment turns on when its accumulated path equals
                        // a storage root. That root gets its own label, named with root_sdcard if
                        // it is the primary external storage directory.
                        if (FileUtils.getStorageRoots(context).size() > 1) {
                            enabled = FileUtils.getStorageRoots(context).contains(fullPath);
                        } else {
                            enabled = fullPath.startsWith(rootPath) && fullPath.length() > rootPath.length();
                        }
                    }
                    if (enabled) {
                        convertView = inflater.inflate(R.layout.path_label, pathLayout, false);
                        txtName = convertView.findViewById(R.id.path_name);
                        if (fullPath.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            txtName.setText(getString(R.string.root_sdcard));
                        } else {
                            txtName.setText(name);
                        }
                        pathLayout.addView(convertView);
                        txtName.setTag(fullPath);
                        convertView.setOnClickListener(pathClick);
                    }
                }
            }
        }
        // txtName is now the last label added, or the root label if none were added, so the
        // deepest visible segment is the one marked selected.
        txtName.setSelected(true);
        // Scrolls to the end of the bar so the deepest segment is in view; in a right-to-left
        // layout that end is on the left. The scroll is posted with a 100 ms delay instead of
        // running at once, so the labels just added can be laid out first.
        pathScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isRtl()) {
                    pathScroll.fullScroll(HorizontalScrollView.FOCUS_LEFT);
                } else {
                    pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
                }
            }
        }, 100);
    }

    /**
     * The set is emptied before resetting each FolderFragment in getChildFragmentManager().getFragments(). resetSelection then
     * clears the item flags and redraws, so stale checkmarks in back-stack folders go too.
     */
    public void clearSelection() {
        selectedPaths.clear();
        for (Fragment fragment : (List<Fragment>) getChildFragmentManager().getFragments()) {
            if (fragment instanceof FolderFragment) {
                FolderFragment folder = (FolderFragment) fragment;
                folder.resetSelection();
            }
        }
        actionBar.setVisibility(View.GONE);
    }

    /**
     * The set is copied into a list so it can be indexed. Folders are skipped, so sharing a
     * checked folder shares the files ScanTask put in the set. Each file yields two parallel URIs:
     * a content URI from the FileProvider whose authority is the package name plus
     * ".fileprovider", and a file URI.
     */
    public void shareSelectedFiles() {
        if (selectedPaths.size() > 0) {
            ArrayList selectPathList = new ArrayList(selectedPaths);
            ArrayList<Uri> fileUris = new ArrayList();
            ArrayList<Uri> contentUris = new ArrayList<Uri>();
            // The bound comes from the set's size, which equals the copied list's size because
            // nothing changes the set during the loop.
            for (int i = 0; i < selectedPaths.size(); ++i) {
                File file = new File((String) selectPathList.get(i));
                if (file.isFile()) {
                    Uri uri = FileProvider.getUriForFile(context,
                            context.getPackageName() + ".fileprovider", file);
                    contentUris.add(uri);
                    fileUris.add(Uri.fromFile(file));
                }
            }
            // The type is refined only when exactly one path is selected. Several paths keep the
            // generic octet-stream, since they may differ in type.
            String mimeType = "application/octet-stream";
            // Example: a single "song.mp3" maps to audio/mpeg through MimeTypeMap. An unknown
            // extension gives null from MimeTypeMap and falls back to octet-stream, and no
            // extension at all leaves the default unchanged.
            if (selectedPaths.size() == 1) {
                File file = new File((String) selectPathList.get(0));
                String extension = AppUtils.getFileExtension(file);
                if (!TextUtils.isEmpty(extension)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType != null) {
                        // The apk MIME type is replaced with application/zip before sharing.
                        if (mimeType.equals("application/vnd.android.package-archive"))
                            mimeType = "application/zip";
                    } else {
                        mimeType = "application/octet-stream";
                    }
                }
            }
            shareList(contentUris, fileUris, mimeType);
        }

    }

    /**
     * Shows the bar only when at least one regular file is selected, and puts the count after the
     * share string. Example: three files give the share text followed by "(3)". With zero the bar
     * is hidden and the plain label restored.
     */
    public void updateActionBar() {
        int count = countSelectedFiles();
        if (count > 0) {
            actionBar.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            actionBar.setVisibility(View.GONE);
            shareButton.setText(R.string.share);
        }
    }

    /**
     * Lists one folder's entries in a RecyclerView. Every selection change writes straight into
     * browser.selectedPaths and then calls browser.updateActionBar. browser is taken from getParentFragment() in
     * onCreate when that is a FileBrowserFragment.
     */
    public static class FolderFragment extends BaseImageLoadingFragment {
        protected TextView emptyView;
        protected RecyclerView recyclerView;
        private Context context;
        private FileAdapter adapter;
        /**
         * Replaced wholesale by loadFiles, and the adapter reads it directly, so each replacement
         * or reorder must be followed by notifyDataSetChanged.
         */
        private List<FileItem> files = new ArrayList<>();
        private FileBrowserFragment browser;
        private String currentPath;

        /**
         * setHasFixedSize is set because the list's own size does not change with its contents.
         */
        private void setupRecyclerView() {
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setHasFixedSize(true);
            adapter = new FileAdapter();
            recyclerView.setAdapter(adapter);
        }

        /**
         * At the virtual root, when several storage paths exist, the list holds one item per
         * storage root instead of directory contents. These items are not sorted, their selected
         * flags are not restored, and emptyView is left as it was.
         */
        private void loadFiles(String pathName) {
            if (FileUtils.getStorageRoots(context).size() > 1) {
                // Returns early so the virtual rootPath is never passed to new File below.
                if (browser.rootPath.equals(pathName)) {//Virtual directory
                    ArrayList<String> paths = FileUtils.getStorageRoots(context);
                    files = new ArrayList<>();
                    String rootSdcard = Environment.getExternalStorageDirectory().getAbsolutePath();
                    for (String path : paths) {
                        File f = new File(path);
                        FileItem item = new FileItem();
                        if (path.equals(rootSdcard)) {
                            item.name = getString(R.string.root_sdcard);
                        } else {
                            item.name = f.getName();
                        }
                        item.path = f.getPath();
                        item.lastModified = f.lastModified();
                        item.size = f.length();
                        files.add(item);
                    }
                    adapter.notifyDataSetChanged();
                    return;
                }
            }
            // A missing or unlistable folder returns without touching files, so the previous list
            // stays on screen.
            File file = new File(pathName);
            if (!file.exists()) {
                return;
            }
            File[] fileArray = file.listFiles();
            if (fileArray == null) return;
            // The empty message depends on the raw entry count, before dot-named entries are
            // dropped below.
            if (fileArray.length > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
            files = new ArrayList<FileItem>();
            List<File> fileList = Arrays.asList(fileArray);
            for (int i = 0; i < fileArray.length; i++) {
                File curFile = fileList.get(i);
                if (!curFile.getName().startsWith(".")) {// hide files which begin with "."
                    FileItem item = new FileItem();
                    item.name = curFile.getName();
                    item.path = curFile.getPath();
                    item.lastModified = curFile.lastModified();
                    item.size = curFile.length();
                    // Restores checkmarks from the shared set, so returning to a folder shows what
                    // was selected in it before.
                    if (browser.selectedPaths.contains(curFile.getPath())) {
                        item.selected = true;
                    }
                    files.add(item);
                }
            }
            // Sorted with the mode stored in AppSettings, so a mode picked in the sort dialog
            // applies to every folder opened later.
            Collections.sort(files, new FileComparator(AppSettings.getInstance(context).getDeviceSortType()));
            adapter.notifyDataSetChanged();
        }

        /**
         * Walks up the ancestors, removing each one that is in the set, and stops at the first
         * that is not. Example: with /a and /a/b selected, unchecking /a/b/c.txt removes /a/b,
         * then /a, then stops when / is absent. At the filesystem root getParent gives null, which
         * the set does not contain, so the recursion ends.
         */
        private void unselectParents(String path) {
            File file = new File(path);
            String pathParent = file.getParent();
            if (browser.selectedPaths.contains(pathParent)) {
                browser.selectedPaths.remove(pathParent);
                unselectParents(pathParent);
            }
        }

        /**
         * Selecting all marks only regular files and leaves folders unchecked, so it never starts
         * a ScanTask. Deselecting clears the flag on every item and removes file paths from the
         * set; a folder still in the set gets a ScanTask that removes its whole subtree.
         */
        private void setAllSelected(boolean selected) {
            if (selected) {
                for (int i = 0; i < files.size(); i++) {
                    File file = new File(files.get(i).path);
                    if (file.isFile()) {
                        files.get(i).selected = true;
                        browser.selectedPaths.add(files.get(i).path);
                    }
                }
            } else {
                for (int i = 0; i < files.size(); i++) {
                    files.get(i).selected = false;
                    File file = new File(files.get(i).path);
                    if (file.isFile()) {
                        browser.selectedPaths.remove(files.get(i).path);
                    } else if (browser.selectedPaths.contains(files.get(i).path)) {
                        new ScanTask().execute(new FileItem[]{files.get(i)});
                    }
                }
            }
        }

        /**
         * adapter is null until onViewCreated has built the list, so the redraw is skipped when
         * the view does not exist yet.
         */
        public void resetSelection() {
            setAllSelected(false);
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Stores getContext() as the context that loadFiles, bindItem and getStorageRoots use later.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            context = getContext();
            setMenuVisibility(true);
            Fragment fragment = getParentFragment();
            if (fragment instanceof FileBrowserFragment) {
                browser = (FileBrowserFragment) fragment;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                       Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_folder, container, false);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Whatever the item, the call always ends in super.onOptionsItemSelected.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.sort:
                    // The dialog opens with the stored mode preselected. Picking an entry re-sorts
                    // the current list with FileComparator and saves the choice, which
                    // later loads apply through FileComparator.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.sort_by)
                            .setSingleChoiceItems(R.array.sort_array, AppSettings.getInstance(context).getDeviceSortType(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Collections.sort(files, new FileComparator(which));
                                    adapter.notifyDataSetChanged();
                                    dialog.dismiss();
                                    AppSettings.getInstance(context).setDeviceSortType(which);
                                }
                            }).show();
                    break;
                // The menu item's checked state records whether select-all is on. Its icon is
                // swapped to match before the action bar and list are refreshed.
                case R.id.select_all:
                    boolean isChecked = item.isChecked();
                    setAllSelected(!isChecked);
                    item.setChecked(!isChecked);
                    if (isChecked) {
                        item.setIcon(R.drawable.f064_image);
                    } else {
                        item.setIcon(R.drawable.f059_check_circle);
                    }
                    browser.updateActionBar();
                    adapter.notifyDataSetChanged();
                    break;
                default:

                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Each time onResume runs, this fragment's folder becomes the browser's current path and
         * breadcrumb, so both follow whichever FolderFragment ran it last.
         */
        @Override
        public void onResume() {
            super.onResume();
            browser.currentPath = currentPath;
            browser.updatePathBar(currentPath);
        }

        /**
         * The list must exist before loadFiles, because loadFiles calls
         * adapter.notifyDataSetChanged.
         */
        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            recyclerView = view.findViewById(R.id.recycler_view);
            emptyView = view.findViewById(R.id.empty_txt);
            setupRecyclerView();
            currentPath = getArguments().getString("curPath");
            loadFiles(currentPath);
        }

        /**
         * Used by BaseImageLoadingFragment's loading path to produce the apk icon or image
         * thumbnail for a row.
         */
        @Override
        public Drawable loadBitmap(String path) {
            return getFileDrawable(context, path);
        }

        class FileAdapter extends RecyclerView.Adapter {

            /**
             * Checks memoryCache first, then removedBitmaps, whose entry is used only if its
             * referenced bitmap is still present and not recycled. Only when neither has a bitmap
             * is loadImageWithBitmap called, with defIcon as the placeholder.
             */
            private void loadThumbnail(String path, ImageView iconView, Bitmap defIcon) {
                if (memoryCache.get(path) != null) {
                    iconView.setImageBitmap((Bitmap) memoryCache.get(path));
                } else if (removedBitmaps.containsKey(path) &&
                        ((WeakReference<Bitmap>) removedBitmaps.get(path)).get() != null && !((WeakReference<Bitmap>) removedBitmaps.get(path)).get().isRecycled()) {
                    iconView.setImageBitmap(((WeakReference<Bitmap>) removedBitmaps.get(path)).get());
                } else {
                    loadImageWithBitmap(path, iconView, defIcon);
                }
            }

            @Override
            public FileAdapter.FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.browser_listview_item, parent, false);
                return new FileAdapter.FileViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindItem((FileAdapter.FileViewHolder) holder, position);
            }

            /**
             * Text alignment follows isRtl, which is checked on every bind.
             */
            public void bindItem(FileAdapter.FileViewHolder holder, int position) {
                File file = new File(files.get(position).path);
                if (isRtl()) {
                    holder.nameText.setGravity(Gravity.RIGHT);
                } else {
                    holder.nameText.setGravity(Gravity.LEFT);
                }
                holder.nameText.setText(files.get(position).name);
                // Files show a size and a checkbox. Folders hide the size, and storage-root
                // folders also hide the checkbox.
                if (!file.isDirectory()) {
                    holder.sizeText.setVisibility(View.VISIBLE);
                    holder.sizeText.setText(AppUtils.formatFileSize(file.length()));
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeText.setVisibility(View.GONE);
                    if (FileUtils.getStorageRoots(context).contains(files.get(position).path)) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
                // Apk and image rows get async thumbnails with a preloaded bitmap as placeholder;
                // other rows get a static icon resource.
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    loadThumbnail(file.getPath(), holder.iconView, browser.apkIcon);
                } else if (FileBrowserFragment.isImageFile(file.getName())) {
                    loadThumbnail(file.getPath(), holder.iconView, browser.imageIcon);
                } else {
                    holder.iconView.setImageResource(getFileIconRes(file));
                }
                // Setting the checkbox here fires onCheckChanged, but the item's flag already
                // matches the checked state, so that handler returns before changing anything.
                holder.checkBox.setTag(position);
                holder.checkBox.setChecked(files.get(position).selected);

            }

            public int getItemCount() {
                return files.size();
            }

            public class FileViewHolder extends RecyclerView.ViewHolder {
                public TextView nameText;
                public ImageView iconView;
                public TextView sizeText;
                public CheckBox checkBox;

                public FileViewHolder(View itemView) {
                    super(itemView);
                    nameText = itemView.findViewById(R.id.file_name);
                    iconView = itemView.findViewById(R.id.icon);
                    sizeText = itemView.findViewById(R.id.size);
                    checkBox = itemView.findViewById(R.id.checkbox);
                    // A row tap opens folders through the browser and toggles files. Files are
                    // toggled in both the item and the shared set, and the checkbox is set to
                    // match; the item flag is set first, so the checkbox listener's equality check
                    // returns early and the set is not updated twice.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            int position = getAdapterPosition();
                            if (position >= 0 && files.size() > position) {
                                FileItem item = files.get(position);
                                String path = item.path;
                                File curFile = new File(path);
                                if (curFile.isDirectory()) {
                                    if (browser != null) {
                                        browser.currentPath = path;
                                        browser.openFolder(path);
                                    }
                                } else {
                                    item.selected = !item.selected;
                                    checkBox.setChecked(item.selected);
                                    if (item.selected) {
                                        if (!browser.selectedPaths.contains(path)) {
                                            browser.selectedPaths.add(path);
                                        }
                                    } else {
                                        if (browser.selectedPaths.contains(path)) {
                                            browser.selectedPaths.remove(path);
                                        }
                                        unselectParents(path);
                                    }
                                    browser.updateActionBar();
                                }
                            }
                        }
                    });
                    checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(buttonView, isChecked));
                }

                /**
                 * Handles checkbox changes made by the user. The equality check makes calls from
                 * bindItem and from the row click do nothing.
                 */
                private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
                    int position = getAdapterPosition();
                    if (position >= 0 && files.size() > position) {
                        FileItem item = files.get(position);
                        if (item.selected == isChecked)
                            return;
                        item.selected = isChecked;
                        String path = item.path;
                        File curFile = new File(path);
                        // A folder's selection applies to its whole subtree through ScanTask. The
                        // folder's own path is first in the scan result, so it is added or removed
                        // as well.
                        if (curFile.isDirectory()) {
                            ScanTask task = new ScanTask();
                            task.execute(new FileItem[]{item});
                        } else {
                            if (item.selected) {
                                if (!browser.selectedPaths.contains(path)) {
                                    browser.selectedPaths.add(path);
                                }
                            } else {
                                if (browser.selectedPaths.contains(path)) {
                                    browser.selectedPaths.remove(path);
                                }
                            }
                        }
                        // Unchecking any entry also drops selected ancestor folders, since a
                        // folder no longer counts as fully selected.
                        if (!item.selected) {
                            unselectParents(path);
                        }
                        browser.updateActionBar();
                    }
                }

            }
        }

        /**
         * Shows a progress dialog that cannot be cancelled and scans item's subtree in
         * doInBackground. onPostExecute then applies item.selected, read at that moment, to every
         * scanned path.
         */
        private class ScanTask extends ThreadPoolTask {

            private ProgressDialog progressDialog;
            private FileItem item;

            protected ArrayList scanFiles(FileItem... params) {
                item = params[0];
                return listFilesRecursively(new File(item.path));
            }

            /**
             * The dialog shown in onPreExecute is dismissed first, so it closes even when nothing
             * was found.
             */
            protected void applyScanResult(ArrayList result) {
                progressDialog.dismiss();
                if (result.size() > 0) {
                    for (String path : (ArrayList<String>) result) {
                        if (item.selected) {
                            if (!browser.selectedPaths.contains(path)) {
                                browser.selectedPaths.add(path);
                            }
                        } else {
                            if (browser.selectedPaths.contains(path)) {
                                browser.selectedPaths.remove(path);
                            }
                        }
                    }
                }
                browser.updateActionBar();
            }

            @Override
            protected Object doInBackground(Object[] params) {
                return scanFiles((FileItem[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                applyScanResult((ArrayList) result);
            }

            /**
             * Runs before doInBackground, so progressDialog is set before applyScanResult
             * dismisses it.
             */
            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.msg_wait));
                progressDialog.setCancelable(false);
                progressDialog.show();
            }

        }
    }

    /**
     * Orders FileItems, putting folders before files. Modes 0 and 1 sort by name ascending or
     * descending, 4 and 5 by modification time oldest or newest first, and 2 and 3 by size
     * ascending or descending. Size modes apply only between files; two folders under modes 2 or
     * 3, or under any unknown mode, compare by name ascending.
     */
    public static class FileComparator implements Comparator {

        private int sortMode;

        public FileComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        /**
         * Compares with explicit branches instead of casting a difference to int, which could wrap
         * for values more than about two billion apart, such as multi-gigabyte sizes.
         */
        public int compareLong(long a, long b) {
            if (a > b) {
                return 1;
            } else if (a < b) {
                return -1;
            }
            return 0;
        }

        /**
         * Each comparison checks the filesystem through File, so the order reflects the disk at
         * sort time, not the size or lastModified values stored in the items.
         */
        public int compareItems(FileItem s1, FileItem s2) {
            File f1 = new File(s1.path);
            File f2 = new File(s2.path);
            if (f1.isDirectory() && f2.isFile())
                return -1; //Folders before files
            if (f1.isFile() && f2.isDirectory())
                return 1; //Folders before files
            // Two folders have no sizes to compare, so this branch has no case for modes 2 and 3.
            if (f1.isDirectory() && f2.isDirectory()) { //Folders
                if (sortMode == 0) {
                    return f1.getName().compareToIgnoreCase(f2.getName()); //Ascending
                } else if (sortMode == 1) {
                    return f2.getName().compareToIgnoreCase(f1.getName()); //Descending
                } else if (sortMode == 4) {
                    return compareLong(f1.lastModified(), f2.lastModified());
                } else if (sortMode == 5) {
                    return compareLong(f2.lastModified(), f1.lastModified());
                }
                return f1.getName().compareToIgnoreCase(f2.getName()); //Ascending
            } else {//file with file
                // Reached for two files, and also when either path is neither a file nor a folder,
                // for example one deleted after listing.
                if (sortMode == 0) {
                    return f1.getName().compareToIgnoreCase(f2.getName()); //Ascending
                } else if (sortMode == 1) {
                    return f2.getName().compareToIgnoreCase(f1.getName()); //Descending
                } else if (sortMode == 4) {
                    return compareLong(f1.lastModified(), f2.lastModified());
                } else if (sortMode == 5) {
                    return compareLong(f2.lastModified(), f1.lastModified());
                } else if (sortMode == 2) {
                    return compareLong(f1.length(), f2.length());
                } else if (sortMode == 3) {
                    return compareLong(f2.length(), f1.length());
                }
                // Unknown modes sort files by name ascending.
                return f1.getName().compareToIgnoreCase(f2.getName());

            }
        }

        /**
         * Casts to FileItem, so the list being sorted must contain only FileItems.
         */
        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((FileItem) o1, (FileItem) o2);
        }
    }
}
