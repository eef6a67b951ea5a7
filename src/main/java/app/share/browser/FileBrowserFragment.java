/*
 * Lets the user browse device storage, pick files and share them. listFiles fills the shared files
 * list, and FileAdapter renders it by position. The listing is either one directory or, when there
 * are several storage roots, a virtual root that lists those roots. buildPathBar draws breadcrumbs
 * that carry their full path as a tag, and selectPathItem and isAdEligible navigate by those tags.
 * Selection lives both in each FileItem's flag, for display, and in selectedPaths, which survives
 * navigation and feeds the share count and shareSelected. onViewCreated must settle rootPath
 * before the first listFiles and buildPathBar, since both compare paths against it.
 */
package app.share.browser;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlera.shareapps.ImageLoadingFragment;
import com.lanlera.shareapps.R;

import app.settings.AppSettings;
import app.share.AppUtils;
import app.share.FileUtils;
import app.share.MediaUtils;
import model.FileItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Uses memoryCache, recycledBitmaps and loadImageWithPlaceholder from ImageLoadingFragment for
 * thumbnails, and overrides loadDrawable so that loader gets file icons by path.
 */
public class FileBrowserFragment extends ImageLoadingFragment {

    private Context appContext;

    private FileAdapter adapter;
    /**
     * Current listing. listFiles replaces the list object, the sort dialog reorders it in place,
     * and FileAdapter indexes it by adapter position.
     */
    private List<FileItem> files = new ArrayList<>();
    /**
     * Full paths of selected regular files, possibly from several directories. Directories never
     * enter it, because both setAllSelected and the row click check for files first.
     */
    private Set<String> selectedPaths = new HashSet<>();

    protected RecyclerView recyclerView;
    protected Button shareButton;
    protected Button cancelButton;
    protected LinearLayout actionBar;
    protected LinearLayout pathContainer;
    protected HorizontalScrollView pathScroll;
    protected TextView emptyView;

    /**
     * With several storage roots this is a virtual root: listFiles returns before opening it as a
     * directory. With exactly one root, onViewCreated replaces it with that root's path.
     */
    private String rootPath = "/device";
    private String currentPath = rootPath;
    /**
     * Decoded once in onCreate and shown in rows while the real thumbnail loads.
     */
    Bitmap imagePlaceholder;
    Bitmap apkPlaceholder;

    /**
     * Set only in onCreateOptionsMenu, so code that touches the select-all item checks it for null
     * first.
     */
    private Menu optionsMenu;


    private void initRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // Tells RecyclerView that content changes do not alter its own size, so it can skip
        // relayout of itself.
        recyclerView.setHasFixedSize(true);
        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);
    }

    private void listFiles(String path) {
        // The select-all state described the old listing, so it is reset before any new entries
        // are shown.
        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select_all) != null) {
            optionsMenu.findItem(R.id.menu_select_all).setChecked(false);
            optionsMenu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_menu_action_select_all);
        }

        // The virtual root is handled first: each storage root becomes one entry, in the order
        // getStorageRoots returns. These entries are not sorted and get no selection flag.
        if (FileUtils.getStorageRoots(appContext).size() > 1) {
            if (rootPath.equals(path)) {
                final ArrayList<String> rootDirectories = FileUtils.getStorageRoots(appContext);
                files = new ArrayList<>();
                for (String rootDirectory : rootDirectories) {
                    File rootFile = new File(rootDirectory);
                    FileItem item = new FileItem();
                    item.name = rootFile.getName();
                    item.path = rootFile.getPath();
                    item.lastModified = rootFile.lastModified();
                    item.size = rootFile.length();
                    files.add(item);
                }
                emptyView.setVisibility(View.GONE);
                adapter.notifyDataSetChanged();
                return;
            }

        }

        File dir = new File(path);
        // A missing path or an unreadable directory returns early, leaving the previous entries
        // and empty view on screen.
        if (!dir.exists()) {
            return;
        }
        File[] childFiles = dir.listFiles();
        // File.listFiles returns null when the path is not a directory or cannot be read.
        if (childFiles == null) {
            return;
        }

        // This counts hidden entries too; the later isEmpty check covers a directory that holds
        // only hidden files.
        if (childFiles.length > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }

        files = new ArrayList<>();
        List<File> childFilesList = Arrays.asList(childFiles);
        for (int i = 0; i < childFiles.length; i++) {
            File tempFile = childFilesList.get(i);
            String filename = tempFile.getName();
            // Names starting with a dot are left out of the listing.
            if (!filename.startsWith(".")) {
                FileItem item = new FileItem();
                item.name = tempFile.getName();
                item.path = tempFile.getPath();
                item.lastModified = tempFile.lastModified();
                item.size = tempFile.length();
                // Restores the check mark from selectedPaths. For example, a file x.txt selected
                // in /a is shown checked again after the user enters /a/b and comes back.
                if (selectedPaths.contains(tempFile.getPath())) {
                    item.selected = true;
                }
                files.add(item);
            }

        }
        // The same stored mode that the sort dialog preselects and updates.
        int mode = AppSettings.getInstance(appContext).getDeviceSortType();
        Collections.sort(files, new FileComparator(mode));
        // Every entry may have been a hidden one, which the check above still counted.
        if (files.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    public static int getIconResForFile(File mFile) {
        // Wraps the plain file in a DocumentFile so that both entry points share one lookup.
        return getIconResForInfo(DocumentFile.fromFile(mFile));
    }

    public static int getIconResForInfo(DocumentFile mFile) {
        // Null gets the generic file icon and directories get the folder icon; anything else is
        // decided by its name.
        if (mFile == null) {
            return R.drawable.file;
        } else {
            final String name = mFile.getName();

            if (mFile.isDirectory()) {
                return R.drawable.folder;
            } else {
                return getIconResForName(name);
            }
        }
    }

    public static int getIconResForName(String name) {
        // Matching is a case-insensitive suffix test, and the first matching branch wins.
        // "Report.PDF" gets the pdf icon, "a.tar.gz" matches ".gz" and gets the zip icon, and any
        // unlisted extension falls through to the generic icon.
        if (name.toLowerCase().endsWith(".pdf")) {
            return R.drawable.pdf;
        } else if (name.toLowerCase().endsWith(".txt")) {
            return R.drawable.text;
        } else if (name.toLowerCase().endsWith(".xls") || name.toLowerCase().endsWith(".xlsx")) {
            return R.drawable.excel;
        } else if (name.toLowerCase().endsWith(".zip") || name.toLowerCase().endsWith(".rar") || name.toLowerCase().endsWith(".gz")) {
            return R.drawable.zip;
        } else if (name.toLowerCase().endsWith(".doc") || name.toLowerCase().endsWith(".docx") || name.toLowerCase().endsWith(".wps")) {
            return R.drawable.doc;
        } else if (name.toLowerCase().endsWith(".ppt") || name.toLowerCase().endsWith(".pptx")) {
            return R.drawable.powerpoint;
        } else if (name.toLowerCase().endsWith(".html") || name.toLowerCase().endsWith(".xml")) {
            return R.drawable.html;
        } else if (name.toLowerCase().endsWith(".mp3") || name.toLowerCase().endsWith(".aac") || name.toLowerCase().endsWith(".wav") || name.toLowerCase().endsWith(".ogg") || name.toLowerCase().endsWith(".wma") || name.toLowerCase().endsWith(".amr") || name.toLowerCase().endsWith(".flac")) {
            return R.drawable.audio;
        } else if (name.toLowerCase().endsWith(".mp4") || name.toLowerCase().endsWith(".rmvb") || name.toLowerCase().endsWith(".3gp") || name.toLowerCase().endsWith(".mpg") || name.toLowerCase().endsWith(".wmv") || name.toLowerCase().endsWith(".flv")) {
            return R.drawable.video;
        } else if (name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".bmp") || name.toLowerCase().endsWith(".jpeg")) {
            return R.drawable.image;
        } else if (name.toLowerCase().endsWith(".apk")) {
            return R.drawable.apk;
        } else {
            return R.drawable.file;
        }


    }

    /**
     * Looks up MediaStore's thumbnail table for the image with this id. It returns the stored
     * thumbnail path only when that file still exists, and null when the query fails, no row
     * matches or the file is gone.
     */
    public static String findThumbnailPath(Context context, long imageId) {
        String path = null;

        // Requested thumbnail info
        String[] imThumbColumns = {
                MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Thumbnails.DATA };

        // The numeric id is concatenated straight into the selection, so no selection arguments
        // are passed.
        String thumbSelection = MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId;
        Cursor cursorThumb = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, imThumbColumns,
                thumbSelection, null, null);

        if (cursorThumb == null) {
            return null;
        }

        // Only the first matching thumbnail row is used.
        if (cursorThumb.moveToFirst()) {
            int thumbColumnIndex = cursorThumb.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            path = cursorThumb.getString(thumbColumnIndex);
            File file = new File(path);
            // A row can point to a thumbnail file that no longer exists; returning null lets
            // loadFileIcon fall back to decoding the image itself.
            if (!file.exists()) {
                path = null;
            }
        }

        cursorThumb.close();
        return path;
    }

    /**
     * Rebuilds the breadcrumbs from scratch: a root item tagged with rootPath, then one item per
     * path segment from the storage root downward. Each item's tag holds the cumulative path up to
     * that segment.
     */
    private void buildPathBar(String currentPath) {
        pathContainer.removeAllViews();

        View homeItem = LayoutInflater.from(getContext()).inflate(R.layout.item_path_bar, pathContainer, false);
        TextView nameView = homeItem.findViewById(R.id.item_path_name);
        // The root item is first, so it hides its separator.
        homeItem.findViewById(R.id.item_split).setVisibility(View.GONE);
        nameView.setText(R.string.root);
        nameView.setTag(rootPath);
        pathContainer.addView(homeItem);
        homeItem.setOnClickListener((v) -> onPathClicked(v));
        if (!currentPath.equals(rootPath)) {
            // A leading separator yields an empty first element, which the isEmpty check skips.
            String[] subPaths = currentPath.split(File.separator);
            String path = "";
            boolean found = false;
            for (String subPath : subPaths) {
                if (!subPath.isEmpty()) {
                    path += File.separator + subPath;
                    if (!found) {
                        // Segments above the storage root are hidden. With a single root
                        // /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera, the
                        // cumulative paths /storage through /storage/emulated/0 are not longer
                        // than rootPath, so only DCIM and Camera get items. With several roots,
                        // display starts at the root itself, so /storage/sdcard1/Music shows
                        // sdcard1 and Music.
                        if (FileUtils.getStorageRoots(appContext).size() > 1) {
                            if (FileUtils.getStorageRoots(appContext).contains(path)) {
                                found = true;
                            }
                        } else {
                            if (path.startsWith(rootPath) && path.length() > rootPath.length()) {
                                found = true;
                            }
                        }
                    }
                    if (found) {
                        View pathItem = LayoutInflater.from(getContext()).inflate(R.layout.item_path_bar, pathContainer, false);
                        nameView = pathItem.findViewById(R.id.item_path_name);
                        nameView.setText(subPath);
                        pathContainer.addView(pathItem);
                        nameView.setTag(path);
                        pathItem.setOnClickListener((v) -> onPathClicked(v));
                    }
                }
            }
        }
        // nameView now refers to the last item added, or to the root item, so the deepest crumb is
        // highlighted.
        nameView.setSelected(true);

        // Posting defers the scroll until after the new items are added. The bar then scrolls to
        // its end, which is the left edge in right-to-left locales.
        pathScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FileBrowserFragment.isRtl()) {
                    pathScroll.fullScroll(View.FOCUS_LEFT);
                } else {
                    pathScroll.fullScroll(View.FOCUS_RIGHT);
                }
            }
        }, 100);
    }

    public static boolean isImageName(String name) {
        // Uses the same four extensions as the image branch of getIconResForName.
        return name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".bmp") || name.toLowerCase().endsWith(".jpeg");
    }

    public static boolean isRtl() {
        return isRtlLocale(Locale.getDefault());
    }

    public static boolean isRtlLocale(Locale locale) {
        // Direction is judged from the first character of the locale's display name.
        final byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    private void onPathClicked(View view) {
        // Receives the clicks from the listeners set on each breadcrumb in buildPathBar.
        selectPathItem(view);
    }

    private void onShareClicked(View view) {
        shareSelected();

    }

    private void onCancelClicked(View view) {
        clearSelection();
    }

    /**
     * APKs get their app icon from AppUtils. Images get a MediaStore thumbnail when one is indexed
     * and present, otherwise a scaled decode of the file itself. Every other type, and an image
     * that cannot be decoded, returns null.
     */
    public static Drawable loadFileIcon(Context context, String path) {
        if (path.toLowerCase().endsWith(".apk")) {
            return AppUtils.loadApkIcon(context, path);
        } else if (isImageName(path)) {

            Bitmap thumbnailBitmap = null;

            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA
            };

            // The path is bound as a selection argument and must equal the DATA column exactly;
            // files MediaStore has not indexed give an empty cursor.
            String selection = MediaStore.Images.Media.DATA + "=?";
            String[] selectionArgs = {path};
            Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    selectionArgs,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String thumbnailPath = findThumbnailPath(context, id);
                    if (thumbnailPath != null) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inJustDecodeBounds = false;
                        // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
                        opts.inPreferredConfig = Bitmap.Config.RGB_565;
                        thumbnailBitmap = BitmapFactory.decodeFile(thumbnailPath, opts);
                    }
                }
                cursor.close();
            }

            if (thumbnailBitmap == null) {
                // Fallback when the file is not indexed or has no thumbnail: the image is decoded
                // from the file within 256 by 256 bounds.
                thumbnailBitmap = MediaUtils.decodeScaledBitmap(path, 256, 256);
            }
            return thumbnailBitmap != null ? new BitmapDrawable(context.getResources(), thumbnailBitmap) : null;
        }

        return null;
    }

    /**
     * Flags every listed entry, directories included, so the rows show the state. Only regular
     * files are added to or removed from selectedPaths. Deselecting removes only the files listed
     * here: a file selected in /a stays selected after select-all and then deselect-all in /b.
     */
    private void setAllSelected(boolean selected) {
        if (selected) {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).selected = true;
                if (new File(files.get(i).path).isFile()) {
                    selectedPaths.add(files.get(i).path);
                }
            }

        } else {
            for (int i = 0; i < files.size(); i++) {
                files.get(i).selected = false;
                if (new File(files.get(i).path).isFile()) {
                    selectedPaths.remove(files.get(i).path);
                }
            }
        }

    }

    /**
     * Navigates to a clicked crumb without rebuilding the bar, so the deeper crumbs remain and can
     * be clicked to go forward again.
     */
    private void selectPathItem(View pathItem) {
        final int count = pathContainer.getChildCount();
        for (int i = 0; i < count; i++) {
            View childView = pathContainer.getChildAt(i);
            TextView pathView = childView.findViewById(R.id.item_path_name);
            pathView.setSelected(false);
        }

        TextView nameView = pathItem.findViewById(R.id.item_path_name);
        nameView.setSelected(true);

        // The tag is the cumulative path stored by buildPathBar.
        final String path = (String) nameView.getTag();
        listFiles(path);
        // currentPath is set even when listFiles returned early.
        currentPath = path;

        // Centers the crumb: left minus half the viewport plus half the item. For an item at left
        // 300 and width 100 in a 400-wide bar, 300 - 200 + 50 = 150, so the visible range 150 to
        // 550 has the item's center, 350, in its middle.
        int scrolloffset = pathItem.getLeft() - pathScroll.getWidth() / 2 + pathItem.getWidth() / 2;
        pathScroll.smoothScrollTo(scrolloffset, 0);
    }

    private void updateSelectionCount() {
        // The action bar is shown only while something is selected, and the share label then
        // carries the count in parentheses.
        final int size = selectedPaths.size();
        if (size > 0) {
            actionBar.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.share) + "(" + size + ")");
        } else {
            actionBar.setVisibility(View.GONE);
            shareButton.setText(R.string.share);
        }
    }

    /**
     * Empties the set, clears every row flag, hides the action bar and resets the select-all item.
     */
    public void clearSelection() {
        selectedPaths.clear();
        setAllSelected(false);
        adapter.notifyDataSetChanged();
        actionBar.setVisibility(View.GONE);
        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select_all) != null) {
            optionsMenu.findItem(R.id.menu_select_all).setChecked(false);
            optionsMenu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_menu_action_select_all);
        }
    }

    /**
     * Does nothing when nothing is selected. Each selected file is passed to the inherited
     * shareItems twice: as a content URI from FileProvider with the package name plus
     * ".fileprovider" as authority, and as a file URI.
     */
    public void shareSelected() {
        if (selectedPaths.size() > 0) {
            // Copies the set into a list so that the loop can index it; both hold the same number
            // of entries.
            ArrayList<String> paths = new ArrayList<>(selectedPaths);
            ArrayList<Uri> contentUris = new ArrayList<>();
            ArrayList<Uri> fileUris = new ArrayList<>();
            for (int i = 0; i < selectedPaths.size(); i++) {
                final File f = new File(paths.get(i));
                // FileProvider.getUriForFile throws IllegalArgumentException for a file outside
                // the roots its provider declares.
                contentUris.add(FileProvider.getUriForFile(appContext,
                        appContext.getPackageName() + ".fileprovider",
                        f));
                fileUris.add(Uri.fromFile(f));

            }
            String mimeType = "application/octet-stream";
            // Several files always share as application/octet-stream. A single file uses the MIME
            // type of its extension when MimeTypeMap knows it: "song.mp3" gives audio/mpeg, while
            // an unknown or empty extension stays generic.
            if (selectedPaths.size() == 1) {
                String fileExtension = AppUtils.getFileExtension(new File(paths.get(0)));
                if (!TextUtils.isEmpty(fileExtension)) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
                    if (mimeType == null) {
                        mimeType = "application/octet-stream";
                    }
                    // The APK type is sent as application/zip instead.
                    if (mimeType.equals("application/vnd.android.package-archive")) {
                        mimeType = "application/zip";
                    }

                }


            }
            shareItems(contentUris, fileUris, mimeType);
        }

    }

    @Override
    public boolean isAdEligible() {
        // At the root, a visible action bar is cleared and the call returns true; otherwise it
        // returns false and does nothing. Below the root, each call moves one level up and returns
        // true.
        if (currentPath.equals(rootPath)) {
            if (actionBar != null && actionBar.getVisibility() == View.VISIBLE) {
                clearSelection();
                return true;
            } else {
                return false;
            }

        } else {
            File currentFile = new File(currentPath);
            // A storage root steps up to rootPath: the virtual root when there are several roots.
            // With one root, rootPath equals that root, so the first branch already handles it.
            if (FileUtils.getStorageRoots(appContext).contains(currentPath)) {
                currentPath = rootPath;
            } else {
                currentPath = currentFile.getParentFile().getPath();
            }
            // The breadcrumbs are not rebuilt, only re-highlighted, so deeper crumbs stay in the
            // bar.
            listFiles(currentPath);

            final int count = pathContainer.getChildCount();
            // Falls back to the root crumb at index 0 when no tag matches the new path.
            int selectedOffset = 0;
            for (int i = 0; i < count; i++) {
                View childView = pathContainer.getChildAt(i);
                TextView pathView = childView.findViewById(R.id.item_path_name);
                // Every crumb's tag is set to a String in buildPathBar, so the cast holds.
                if (((String) pathView.getTag()).equals(currentPath)) {
                    pathView.setSelected(true);
                    selectedOffset = i;
                } else {
                    pathView.setSelected(false);
                }
            }
            View selectedItem = pathContainer.getChildAt(selectedOffset);
            int scrolloffset = selectedItem.getLeft() - pathScroll.getWidth() / 2 + selectedItem.getWidth() / 2;
            pathScroll.smoothScrollTo(scrolloffset, 0);
            return true;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Kept for the methods that are called later, including the static helpers and
        // FileProvider.
        appContext = this.getContext();
        FileUtils.getStorageRoots(appContext);
        // The cast requires these two drawable resources to be bitmap drawables.
        imagePlaceholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.image)).getBitmap();
        apkPlaceholder = ((BitmapDrawable) getResources().getDrawable(R.drawable.apk)).getBitmap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves the menu with only this fragment's items, without duplicates.
        menu.clear();
        inflater.inflate(R.menu.menu_device, menu);
        optionsMenu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_browser, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_select_all: {
                // The item's current checked state decides the action: an unchecked item selects
                // all and shows the filled icon, while a checked one deselects all and restores
                // the outline icon.
                final boolean selectAll = item.isChecked();
                setAllSelected(!selectAll);
                item.setChecked(!selectAll);
                if (selectAll) {
                    item.setIcon(R.drawable.ic_menu_action_select_all);
                } else {
                    item.setIcon(R.drawable.ic_menu_action_select_all_fill);

                }
                updateSelectionCount();
                adapter.notifyDataSetChanged();
                break;
            }
            case R.id.menu_sort: {
                final int sortMode = AppSettings.getInstance(appContext).getDeviceSortType();
                // The dialog preselects the stored mode. A choice re-sorts the current list in
                // place, redraws it, closes the dialog and stores the mode for later listings.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.pref_sort)
                        .setSingleChoiceItems(R.array.sort_array, sortMode, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Collections.sort(files, new FileComparator(which));
                                adapter.notifyDataSetChanged();
                                dialog.dismiss();
                                AppSettings.getInstance(appContext).setDeviceSortType(which);
                            }
                        }).show();
                break;
            }
        }
        // Returns true for every item, including ones neither case handles.
        return true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Selection is discarded each time the fragment stops.
        clearSelection();
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        recyclerView = root.findViewById(R.id.recyclerView);
        shareButton = root.findViewById(R.id.share_button);
        shareButton.setOnClickListener((v) -> onShareClicked(v));
        cancelButton = root.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener((v) -> onCancelClicked(v));
        actionBar = root.findViewById(R.id.actionbar);
        pathContainer = root.findViewById(R.id.path_container);
        pathScroll = root.findViewById(R.id.path_scroll);
        emptyView = root.findViewById(R.id.empty);

        initRecyclerView();
        // With exactly one storage root, that root replaces the virtual root before the first
        // listing, so browsing starts inside it and the breadcrumb rule in buildPathBar compares
        // against it.
        if (FileUtils.getStorageRoots(appContext).size() == 1) {
            rootPath = FileUtils.getStorageRoots(appContext).get(0);
            currentPath = rootPath;
        }
        listFiles(rootPath);
        buildPathBar(rootPath);
    }

    @Override
    public Drawable loadDrawable(String imageUri) {
        // Called by the inherited image loader with the plain file path passed to loadThumbnail.
        return loadFileIcon(appContext, imageUri);
    }

    /**
     * Reads the outer files list directly; positions always index into that list.
     */
    class FileAdapter extends RecyclerView.Adapter {

        /**
         * Tries the memory cache first, then a bitmap in recycledBitmaps whose reference is still
         * live and not recycled, and only then starts a load that shows the placeholder meanwhile.
         */
        private void loadThumbnail(String uri, ImageView imageView, Bitmap loadingBitmap) {

            if (memoryCache.get(uri) != null) {
                imageView.setImageBitmap(memoryCache.get(uri));
            } else if (recycledBitmaps.containsKey(uri) && recycledBitmaps.get(uri).get() != null && !recycledBitmaps.get(uri).get().isRecycled()) {
                imageView.setImageBitmap(recycledBitmaps.get(uri).get());
            } else {
                loadImageWithPlaceholder(uri, imageView, loadingBitmap);
            }
        }

        public void bindFileItem(final ViewHolder holder, int position) {
            File tempFile = new File(files.get(position).path);
            holder.nameView.setText(tempFile.getName());

            // Size and checkbox appear only for non-directories, since only files can be selected.
            if (!tempFile.isDirectory()) {
                holder.sizeView.setVisibility(View.VISIBLE);
                // The size is read from disk at bind time, not from item.size.
                holder.sizeView.setText(AppUtils.formatFileSize(tempFile.length()));
                holder.checkBox.setVisibility(View.VISIBLE);
            } else {
                holder.sizeView.setVisibility(View.GONE);
                holder.checkBox.setVisibility(View.GONE);
            }

            // APKs and images get loaded thumbnails; every other type gets a fixed icon resource.
            if (tempFile.getName().toLowerCase().endsWith(".apk")) {
                String uri = tempFile.getPath();
                loadThumbnail(uri, holder.iconView, apkPlaceholder);
            } else if (isImageName(tempFile.getName())) {
                String uri = tempFile.getPath();
                loadThumbnail(uri, holder.iconView, imagePlaceholder);
            } else {
                holder.iconView.setImageResource(getIconResForFile(tempFile));
            }
            holder.checkBox.setTag(position);
            // The check mark comes from the row's flag, which listFiles and setAllSelected keep in
            // step with selectedPaths.
            holder.checkBox.setChecked(files.get(position).selected);
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.item_file, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return files.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindFileItem((ViewHolder) holder, position);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public TextView sizeView;
            public CheckBox checkBox;

            public ViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.file_name);
                iconView = itemView.findViewById(R.id.file_icon);
                sizeView = itemView.findViewById(R.id.file_size);
                checkBox = itemView.findViewById(R.id.checkBox);
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int adapterPosition = ViewHolder.this.getAdapterPosition();
                        // The position can be RecyclerView.NO_POSITION during a layout change, or
                        // out of range after listFiles has replaced the list.
                        if (adapterPosition < 0 || files.size() <= adapterPosition) {
                            return;
                        }
                        final String path = files.get(adapterPosition).path;
                        File tempFile = new File(path);
                        // A directory click enters that directory and rebuilds the breadcrumbs; a
                        // file click toggles its selection and updates the action bar.
                        if (tempFile.isDirectory()) {
                            currentPath = path;
                            listFiles(currentPath);
                            buildPathBar(currentPath);
                        } else {
                            FileItem item = files.get(adapterPosition);
                            item.selected = !item.selected;
                            checkBox.setChecked(item.selected);

                            if (item.selected) {
                                if (!selectedPaths.contains(path)) {
                                    selectedPaths.add(path);
                                }

                            } else {
                                if (selectedPaths.contains(path)) {
                                    selectedPaths.remove(path);
                                }

                            }
                            updateSelectionCount();
                        }
                    }
                });
            }
        }

    }

    /**
     * Always orders directories before files; within each group, sortMode picks the key. Modes are
     * 0 and 1 for name ascending and descending, 2 and 3 for size, and 4 and 5 for modification
     * time. Any other mode sorts by name ascending. File state is read from disk on each
     * comparison, not from the FileItem fields.
     */
    public static class FileComparator implements Comparator {
        private int sortMode;

        public FileComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        /**
         * Returns only the sign, as Long.compare does, so large differences between longs cannot
         * overflow an int the way a subtraction would.
         */
        public int compareLong(long a, long b) {
            if (a > b) {
                return 1;
            }
            if (a < b) {
                return -1;
            }
            return 0;
        }

        public int compareItems(FileItem a, FileItem b) {
            File file1 = new File(a.path);
            File file2 = new File(b.path);
            // Mixed pairs are settled here. Entries that are neither a file nor a directory, such
            // as deleted ones, fall through to the key comparison below.
            if (file1.isDirectory()) {
                if (file2.isFile()) {
                    return -1;
                }
            } else if (file1.isFile()) {
                if (file2.isDirectory()) {
                    return 1;
                }
            }

            if (file1.isDirectory() && file2.isDirectory()) {
                // Directories are never ordered by size
                if (sortMode == 0)//Sort by name
                {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                } else if (sortMode == 1)//Sort by name
                {
                    return file2.getName().compareToIgnoreCase(file1.getName());
                } else if (sortMode == 4)//Sort by modification time
                {
                    return compareLong(file1.lastModified(), file2.lastModified());
                } else if (sortMode == 5)//Sort by modification time
                {
                    return compareLong(file2.lastModified(), file1.lastModified());
                } else {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            } else {
                if (sortMode == 0)//Sort by name
                {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                } else if (sortMode == 1)//Sort by name
                {
                    return file2.getName().compareToIgnoreCase(file1.getName());
                } else if (sortMode == 2)//Sort by size
                {
                    return compareLong(file1.length(), file2.length());
                } else if (sortMode == 3)//Sort by size
                {
                    return compareLong(file2.length(), file1.length());
                } else if (sortMode == 4)//Sort by modification time
                {
                    return compareLong(file1.lastModified(), file2.lastModified());
                } else if (sortMode == 5)//Sort by modification time
                {
                    return compareLong(file2.lastModified(), file1.lastModified());
                } else {
                    return file1.getName().compareToIgnoreCase(file2.getName());
                }
            }

        }

        @Override
        public int compare(Object lhs, Object rhs) {
            // The comparator is raw, so anything other than a FileItem throws ClassCastException
            // here.
            FileItem a = (FileItem) lhs;
            FileItem b = (FileItem) rhs;
            return compareItems(a, b);
        }
    }

}
