/*
 * Lets the user browse device storage folder by folder and pick files to share.
 * FileBrowserFragment2 hosts one FolderFragment per visited folder on its child back stack:
 * showFolder pushes a new one and isAdEligible pops back. The selection lives in selectedPaths,
 * which each FolderFragment reads when it builds its rows and writes when a row, select-all or a
 * folder scan changes. A folder scan is a ScanTask that walks the folder with listFilesRecursive
 * and adds or removes its whole subtree. After each change updateSelectionBar shows the share bar
 * with a file count, and shareSelectedFiles turns the selected files into URIs for shareItems.
 */
package app.share.browser;

import app.share.AppUtils;
import app.share.FileUtils;
import app.share.MediaUtils;
import app.share.ThreadPoolTask;
import app.settings.AppSettings;
import model.FileItem;
import com.lanlera.shareapps.ImageLoadingFragment;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.ShareFragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Stack;

public class FileBrowserFragment2 extends ShareFragment {

    /**
     * Shows the contents of one folder. The folder path comes from the "curPath" argument that
     * showFolder sets. The browser field is set only when the parent fragment is a
     * FileBrowserFragment2, and most methods here use it without a null check.
     */
    public static class FolderFragment extends ImageLoadingFragment {
        private FileBrowserFragment2 browser;
        private String path;
        private Context context;
        /**
         * Holds FileItem rows for the adapter. loadFolder replaces the list rather than editing
         * it, and the adapter always reads it through itemsOf, so it sees the current list.
         */
        private List items = new ArrayList();
        private FileAdapter adapter;

        protected TextView emptyView;
        protected RecyclerView recyclerView;

        /**
         * Walks a folder on a background thread, then applies the folder row's checked state to
         * every path found, adding them all or removing them all.
         */
        private class ScanTask extends ThreadPoolTask {
            private FileItem item;
            private ProgressDialog progressDialog;

            @Override
            protected void onPreExecute() {
                // The dialog is not cancelable, so the user cannot touch the list while the scan
                // runs.
                this.progressDialog = new ProgressDialog(FolderFragment.this.getActivity());
                this.progressDialog.setMessage(FolderFragment.this.getString(R.string.message_scanning));
                this.progressDialog.setCancelable(false);
                this.progressDialog.show();
            }

            protected ArrayList<String> doInBackground(FileItem... args) {
                this.item = args[0];
                return FileBrowserFragment2.listFilesRecursive(new File(this.item.path));
            }

            /**
             * item.checked is read here, when the scan has finished, not when it started. If the
             * row was toggled again during the scan, the later state wins.
             */
            protected void onPostExecute(ArrayList<String> result) {
                this.progressDialog.dismiss();
                String path;
                // Example: a checked folder /a holding x.txt adds both /a and /a/x.txt to the set.
                // Unchecking it later removes both.
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        path = (String) result.get(i);
                        if (this.item.checked) {
                            if (!browser.selectedPaths.contains(path)) {
                                browser.selectedPaths.add(path);
                            }
                        } else if (browser.selectedPaths.contains(path)) {
                            browser.selectedPaths.remove(path);
                        }
                    }
                }
                // The bar counts only regular files, so folder paths added by the scan do not
                // change the number shown.
                browser.updateSelectionBar();
            }

            /**
             * ThreadPoolTask is used with raw types, so these overrides forward to the typed
             * versions above.
             */
            @Override
            protected Object doInBackground(Object[] args) {
                return doInBackground((FileItem[]) args);
            }

            @Override
            protected void onPostExecute(Object result) {
                onPostExecute((ArrayList<String>) result);
            }
        }


        /**
         * These static accessors give the nested adapter and view holder access to the fragment's
         * private state.
         */
        static FileAdapter adapterOf(FolderFragment fragment) {
            return fragment.adapter;
        }

        static Context contextOf(FolderFragment fragment) {
            return fragment.context;
        }

        static void deselectAncestors(FolderFragment fragment, String path) {
            fragment.deselectParents(path);
        }

        static List itemsOf(FolderFragment fragment) {
            return fragment.items;
        }

        static FileBrowserFragment2 browserOf(FolderFragment fragment) {
            return fragment.browser;
        }

        private void setupRecyclerView() {
            this.recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // Fixed size is allowed here because list changes only swap the data, not the
            // RecyclerView's own bounds.
            this.recyclerView.setHasFixedSize(true);
            this.adapter = new FileAdapter();
            this.recyclerView.setAdapter(this.adapter);
        }

        private void loadFolder(String path) {
            // With more than one storage root, the virtual root path shows one row per storage
            // instead of a real folder. The empty view is left as it is in that case.
            if (FileUtils.getStorageRoots(this.context).size() > 1 && this.browser.rootPath.equals(path)) {
                ArrayList<String> storages = FileUtils.getStorageRoots(this.context);
                this.items = new ArrayList();
                // The storage that matches the primary external storage directory gets the
                // localized "internal storage" label. Other storages show their last path segment.
                String rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                Iterator it = storages.iterator();
                while (it.hasNext()) {
                    String storage = (String) it.next();
                    File file = new File(storage);
                    FileItem item = new FileItem();
                    if (storage.equals(rootPath)) {
                        item.name = getString(R.string.internal_storage);
                    } else {
                        item.name = file.getName();
                    }
                    item.path = file.getPath();
                    item.lastModified = file.lastModified();
                    item.size = file.length();
                    this.items.add(item);
                }
                this.adapter.notifyDataSetChanged();
                return;
            }
            File rootFolder = new File(path);
            if (rootFolder.exists()) {
                File[] files = rootFolder.listFiles();
                int length;
                // listFiles returns null for unreadable folders. In that case the old rows stay on
                // screen unchanged.
                if (files == null) {
                    return;
                }
                if (files.length > 0) {
                    this.emptyView.setVisibility(View.GONE);
                } else {
                    this.emptyView.setVisibility(View.VISIBLE);
                }
                this.items = new ArrayList();
                List<File> children = Arrays.asList(files);
                for (length = 0; length < files.length; length++) {
                    File file = (File) children.get(length);
                    // Names that start with "." are hidden files and are left out.
                    if (!file.getName().startsWith(".")) {
                        FileItem item = new FileItem();
                        item.name = file.getName();
                        item.path = file.getPath();
                        item.lastModified = file.lastModified();
                        item.size = file.length();
                        // A row starts checked when its path is already in the shared set, so the
                        // selection survives moving between folders.
                        if (this.browser.selectedPaths.contains(file.getPath())) {
                            item.checked = true;
                        }
                        this.items.add(item);
                    }
                }
                // Rows are sorted with the sort type saved in settings, so a folder opens in the
                // order last chosen.
                Collections.sort(this.items, new FileComparator(AppSettings.getInstance(this.context).getDeviceSortType()));
                this.adapter.notifyDataSetChanged();
            }
        }

        /**
         * Walks up the parent chain and removes each ancestor folder from the set. It stops at the
         * first ancestor that is not in the set, or at the filesystem root, where getParent gives
         * null. Example: unchecking /a/b/c.txt with /a/b and /a selected removes both folders.
         */
        private void deselectParents(String path) {
            path = new File(path).getParent();
            if (this.browser.selectedPaths.contains(path)) {
                this.browser.selectedPaths.remove(path);
                deselectParents(path);
            }
        }

        /**
         * Select-all touches only regular files. Folders are neither checked nor scanned.
         * Deselect-all clears the check mark on every row and removes file paths from the set;
         * a folder still in the set gets a ScanTask that removes its whole subtree.
         */
        private void setAllSelected(boolean selected) {
            int i;
            if (selected) {
                for (i = 0; i < this.items.size(); i++) {
                    if (new File(((FileItem) this.items.get(i)).path).isFile()) {
                        ((FileItem) this.items.get(i)).checked = true;
                        this.browser.selectedPaths.add(((FileItem) this.items.get(i)).path);
                    }
                }
                return;
            }
            for (i = 0; i < this.items.size(); i++) {
                ((FileItem) this.items.get(i)).checked = false;
                if (new File(((FileItem) this.items.get(i)).path).isFile()) {
                    this.browser.selectedPaths.remove(((FileItem) this.items.get(i)).path);
                } else if (this.browser.selectedPaths.contains(((FileItem) this.items.get(i)).path)) {
                    new ScanTask().executeOnThreadPool((FileItem) this.items.get(i));
                }
            }
        }

        /**
         * Unchecks every row and refreshes the list. The adapter check covers a fragment whose
         * view was never created.
         */
        public void resetSelection() {
            setAllSelected(false);
            if (this.adapter != null) {
                this.adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            this.context = getContext();
            // Lets this folder contribute its own menu actions, select-all and sort.
            setHasOptionsMenu(true);
            Fragment fragment = getParentFragment();
            if (fragment instanceof FileBrowserFragment2) {
                this.browser = (FileBrowserFragment2) fragment;
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_file_browser, container, false);
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.action_select:
                    // The menu item's checked flag remembers whether select-all is on. Selecting
                    // marks every file, and the next tap clears them.
                    boolean checked = item.isChecked();
                    setAllSelected(!checked);
                    item.setChecked(!checked);
                    // After select-all the icon becomes ic_action_select, and after deselect it
                    // goes back to ic_action_check.
                    if (checked) {
                        item.setIcon(R.drawable.ic_action_check);
                    } else {
                        item.setIcon(R.drawable.ic_action_select);
                    }
                    this.browser.updateSelectionBar();
                    this.adapter.notifyDataSetChanged();
                    break;
                case R.id.action_sort:
                    new AlertDialog.Builder(getActivity()).setTitle(R.string.action_sort).setSingleChoiceItems(R.array.sort_type, AppSettings.getInstance(this.context).getDeviceSortType(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The re-sort uses FileBrowserFragment.FileComparator with the chosen
                            // index. The index is then saved, so later loadFolder calls sort the
                            // same way.
                            Collections.sort(FolderFragment.this.items, new FileBrowserFragment.FileComparator(which));
                            FolderFragment.this.adapter.notifyDataSetChanged();
                            dialog.dismiss();
                            AppSettings.getInstance(FolderFragment.this.context).setDeviceSortType(which);
                        }
                    }).show();
                    break;
            }
            return super.onOptionsItemSelected(item);
        }

        @Override
        public void onPause() {
            super.onPause();
        }

        /**
         * Runs each time this folder becomes visible again, for example after a back-stack pop. It
         * moves the browser's currentPath and path bar back to this folder.
         */
        @Override
        public void onResume() {
            super.onResume();
            FileBrowserFragment2 fileBrowserFragment2 = this.browser;
            String str = this.path;
            fileBrowserFragment2.currentPath = str;
            fileBrowserFragment2.updatePathBar(str);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            this.recyclerView = view.findViewById(R.id.recycler_view);
            this.emptyView = view.findViewById(R.id.empty_view);
            setupRecyclerView();
            // getArguments must be non-null here, so this fragment has to be created through
            // showFolder.
            this.path = getArguments().getString("curPath");
            loadFolder(this.path);
        }

        @Override
        public Drawable loadDrawable(String path) {
            return FileBrowserFragment2.getFileIcon(this.context, path);
        }

        class FileAdapter extends RecyclerView.Adapter {

            public class FileViewHolder extends RecyclerView.ViewHolder {
                public CheckBox checkBox;
                public ImageView iconView;
                public TextView nameView;
                public TextView sizeView;

                public FileViewHolder(View itemView) {
                    super(itemView);
                    this.nameView = itemView.findViewById(R.id.name);
                    this.iconView = itemView.findViewById(R.id.icon);
                    this.sizeView = itemView.findViewById(R.id.size);
                    this.checkBox = itemView.findViewById(R.id.folder_checkbox);
                    itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // getAdapterPosition can be negative, or past the list after a reload,
                            // while the row is being rebound. Both cases are ignored.
                            int pos = FileViewHolder.this.getAdapterPosition();
                            if (pos >= 0 && FolderFragment.itemsOf(FolderFragment.this).size() > pos) {
                                String path = ((FileItem) FolderFragment.itemsOf(FolderFragment.this).get(pos)).path;
                                File file = new File(path);
                                // Tapping a folder opens it as a new child fragment instead of
                                // changing the selection.
                                if (file.isDirectory()) {
                                    if (FolderFragment.browserOf(FolderFragment.this) != null) {
                                        FolderFragment.browserOf(FolderFragment.this).currentPath = path;
                                        FolderFragment.browserOf(FolderFragment.this).showFolder(path);
                                        return;
                                    }
                                    return;
                                }
                                FileItem item = (FileItem) FolderFragment.itemsOf(FolderFragment.this).get(pos);
                                item.checked = !item.checked;
                                // setChecked fires onCheckChanged, but item.checked already
                                // matches by then. The guard there makes that call do nothing, so
                                // the path is not toggled twice.
                                FileViewHolder.this.checkBox.setChecked(item.checked);
                                if (item.checked) {
                                    if (!FolderFragment.browserOf(FolderFragment.this).selectedPaths.contains(path)) {
                                        FolderFragment.browserOf(FolderFragment.this).selectedPaths.add(path);
                                    }
                                } else if (FolderFragment.browserOf(FolderFragment.this).selectedPaths.contains(path)) {
                                    FolderFragment.browserOf(FolderFragment.this).selectedPaths.remove(path);
                                }
                                // Unchecking a file also removes any selected ancestor folders,
                                // since those folders are no longer fully selected.
                                if (!item.checked) {
                                    FolderFragment.deselectAncestors(FolderFragment.this, path);
                                }
                                FolderFragment.browserOf(FolderFragment.this).updateSelectionBar();
                            }
                        }
                    });
                    this.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> FileViewHolder.this.onCheckChanged(buttonView, isChecked));
                }

                /**
                 * Handles a direct tap on the checkbox. The item.checked != isChecked guard skips
                 * calls that come from bindItem or from the row click setting the box to a value
                 * the row already holds.
                 */
                private void onCheckChanged(CompoundButton buttonView, boolean isChecked) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && FolderFragment.itemsOf(FolderFragment.this).size() > pos) {
                        FileItem item = (FileItem) FolderFragment.itemsOf(FolderFragment.this).get(pos);
                        if (item.checked != isChecked) {
                            item.checked = isChecked;
                            String path = item.path;
                            File file = new File(path);
                            // A folder is not added here directly. The ScanTask adds or removes
                            // the folder path together with its whole subtree.
                            if (file.isDirectory()) {
                                new ScanTask().executeOnThreadPool(item);
                            } else if (item.checked) {
                                if (!FolderFragment.browserOf(FolderFragment.this).selectedPaths.contains(path)) {
                                    FolderFragment.browserOf(FolderFragment.this).selectedPaths.add(path);
                                }
                            } else if (FolderFragment.browserOf(FolderFragment.this).selectedPaths.contains(path)) {
                                FolderFragment.browserOf(FolderFragment.this).selectedPaths.remove(path);
                            }
                            if (!item.checked) {
                                FolderFragment.deselectAncestors(FolderFragment.this, path);
                            }
                            FolderFragment.browserOf(FolderFragment.this).updateSelectionBar();
                        }
                    }
                }
            }

            /**
             * Checks the strong cache first, then a weakly held bitmap that is still live and not
             * recycled. Only if both miss does it start an async load that shows defaultIcon
             * meanwhile.
             */
            private void loadThumbnail(String path, ImageView iconView, Bitmap defaultIcon) {
                if (memoryCache.get(path) != null) {
                    iconView.setImageBitmap((Bitmap) memoryCache.get(path));
                    return;
                }
                if (recycledBitmaps.containsKey(path)) {
                    if (((WeakReference) recycledBitmaps.get(path)).get() != null
                            && !((Bitmap) ((WeakReference) recycledBitmaps.get(path)).get()).isRecycled()) {
                        iconView.setImageBitmap((Bitmap) ((WeakReference) recycledBitmaps.get(path)).get());
                        return;
                    }
                }
                loadImageWithPlaceholder(path, iconView, defaultIcon);
            }

            @Override
            public int getItemCount() {
                return FolderFragment.itemsOf(FolderFragment.this).size();
            }

            public void bindItem(FileViewHolder holder, int position) {
                File file = new File(((FileItem) FolderFragment.itemsOf(FolderFragment.this).get(position)).path);
                // In a right-to-left locale, names are aligned to the right.
                if (isDefaultLocaleRtl()) {
                    holder.nameView.setGravity(Gravity.RIGHT);
                } else {
                    holder.nameView.setGravity(Gravity.LEFT);
                }
                holder.nameView.setText(((FileItem) FolderFragment.itemsOf(FolderFragment.this).get(position)).name);

                if (!file.isDirectory()) {
                    holder.sizeView.setVisibility(View.VISIBLE);
                    holder.sizeView.setText(AppUtils.formatFileSize(file.length()));
                    holder.checkBox.setVisibility(View.VISIBLE);
                } else {
                    holder.sizeView.setVisibility(View.GONE);
                    // Storage roots listed at the virtual root get no checkbox, so a whole storage
                    // cannot be selected.
                    if (FileUtils.getStorageRoots(FolderFragment.contextOf(FolderFragment.this)).contains(((FileItem) FolderFragment.itemsOf(FolderFragment.this).get(position)).path)) {
                        holder.checkBox.setVisibility(View.GONE);
                    }
                }
                // APK and image files get thumbnails loaded off the list. Every other type gets a
                // fixed icon chosen by extension.
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    loadThumbnail(file.getPath(), holder.iconView, FolderFragment.browserOf(FolderFragment.this).apkIcon);
                } else if (FileBrowserFragment2.isImageFile(file.getName())) {
                    loadThumbnail(file.getPath(), holder.iconView, FolderFragment.browserOf(FolderFragment.this).imageIcon);
                } else {
                    holder.iconView.setImageResource(FileBrowserFragment2.getFileIconResId(file));
                }
                holder.checkBox.setTag(Integer.valueOf(position));
                // This runs after the tag is set and relies on the guard in onCheckChanged to keep
                // the rebind from changing the selection.
                holder.checkBox.setChecked(((FileItem) FolderFragment.itemsOf(FolderFragment.this).get(position)).checked);
            }

            @Override
            public FileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = FolderFragment.this.getActivity().getLayoutInflater().inflate(R.layout.list_browser_item, parent, false);
                return new FileViewHolder(view);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                bindItem((FileViewHolder) holder, position);
            }
        }
    }




    /**
     * Orders FileItem rows with folders always before files. The type index chooses the order: 0
     * name ascending, 1 name descending, 2 size ascending, 3 size descending, 4 date oldest first,
     * 5 date newest first.
     */
    public static class FileComparator implements Comparator {
        private int type;

        public FileComparator(int type) {
            this.type = type;
        }

        /**
         * Compares two longs without subtracting them, so huge sizes or timestamps cannot overflow
         * and flip the sign.
         */
        public int compareLong(long x, long y) {
            if (x > y) {
                return 1;
            }
            if (x < y) {
                return -1;
            }
            return 0;
        }

        public int compareItems(FileItem x, FileItem y) {
            File xFile = new File(x.path);
            File yFile = new File(y.path);
            if (xFile.isDirectory() && yFile.isFile()) {
                return -1;
            }
            if (xFile.isFile() && yFile.isDirectory()) {
                return 1;
            }
            int i;
            // Folder length is not a useful size, so types 2 and 3 fall through to ascending name
            // for folders, as does any unknown type.
            if (xFile.isDirectory() && yFile.isDirectory()) {
                i = this.type;
                if (i == 0) {
                    return xFile.getName().compareToIgnoreCase(yFile.getName());
                }
                if (i == 1) {
                    return yFile.getName().compareToIgnoreCase(xFile.getName());
                }
                if (i == 4) {
                    return compareLong(xFile.lastModified(), yFile.lastModified());
                }
                if (i == 5) {
                    return compareLong(yFile.lastModified(), xFile.lastModified());
                }
                // Name comparisons ignore case, so "b.txt" sorts before "C.txt" under type 0.
                return xFile.getName().compareToIgnoreCase(yFile.getName());
            }
            i = this.type;
            if (i == 0) {
                return xFile.getName().compareToIgnoreCase(yFile.getName());
            }
            if (i == 1) {
                return yFile.getName().compareToIgnoreCase(xFile.getName());
            }
            if (i == 4) {
                return compareLong(xFile.lastModified(), yFile.lastModified());
            }
            if (i == 5) {
                return compareLong(yFile.lastModified(), xFile.lastModified());
            }
            if (i == 2) {
                return compareLong(xFile.length(), yFile.length());
            }
            if (i == 3) {
                return compareLong(yFile.length(), xFile.length());
            }
            // An unknown type index also falls back to ascending name.
            return xFile.getName().compareToIgnoreCase(yFile.getName());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareItems((FileItem) o1, (FileItem) o2);
        }
    }

    /**
     * Chooses the text alignment and scroll direction used in the list and path bar.
     */
    public static boolean isDefaultLocaleRtl() {
        return isLocaleRtl(Locale.getDefault());
    }

    public static boolean isLocaleRtl(Locale locale) {
        // The check reads only the first character of the locale's display name: a right-to-left
        // or Arabic letter counts as RTL.
        boolean rtl = true;
        // The locale's display name must be non-empty, or charAt(0) throws.
        byte directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        if (directionality != Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
            rtl = directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
        }
        return rtl;
    }

    private void onShareClick(View v) {
        shareSelectedFiles();
    }

    private void onClearClick(View v) {
        clearSelection();
    }

    /**
     * Returns an icon drawable only for APK and image files, and null for any other path.
     */
    public static Drawable getFileIcon(Context context, String path) {
        Drawable icon = null;
        if (path.toLowerCase().endsWith(".apk")) {
            return AppUtils.loadApkIcon(context, path);
        }
        if (isImageFile(path)) {
            long imageId = -1;
            Bitmap bm = null;
            // Finds the MediaStore image whose DATA column equals this path, so its stored
            // thumbnail can be used.
            String[] projection = new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DATA};
            String[] selectionArgs = new String[]{path};
            Cursor cursor = context.getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Media.DATA + "=?",
                    selectionArgs,
                    null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final int imageIDCol = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                    imageId = cursor.getLong(imageIDCol);
                    String thumbPath = getThumbnailPath(context, imageId);
                    if (thumbPath != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // RGB_565 uses two bytes per pixel, half of ARGB_8888, which keeps many
                        // list thumbnails smaller in memory.
                        options.inPreferredConfig = Bitmap.Config.RGB_565;
                        bm = BitmapFactory.decodeFile(thumbPath, options);
                    }
                }
                cursor.close();
            }
            // Used when the file is not indexed or has no thumbnail on disk. The full image is
            // decoded scaled to about 256 by 256.
            if (bm == null) {
                bm = MediaUtils.decodeScaledBitmap(path, 256, 256);
            }
            if (bm != null) {
                icon = new BitmapDrawable(context.getResources(), bm);
            }
        }
        return icon;
    }

    /**
     * Walks the tree depth-first with an explicit stack instead of recursion, so deep trees do not
     * use up the call stack.
     */
    public static ArrayList<String> listFilesRecursive(File dir) {
        ArrayList<String> result = new ArrayList();
        Stack<File> stack = new Stack();
        stack.push(dir);
        while (!stack.empty()) {
            File child = (File) stack.pop();
            // The result contains the start folder, every subfolder, and every file whose name
            // does not start with ".". Example: /a holding x.txt and sub/y.txt gives /a, /a/x.txt,
            // /a/sub, /a/sub/y.txt, with listing order set by listFiles.
            result.add(child.getPath());
            File[] files = child.listFiles();
            // listFiles gives null for unreadable folders, and those are skipped without stopping
            // the walk.
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        if (!file.getName().startsWith(".")) {
                            result.add(file.getPath());
                        }
                    } else {
                        stack.push(file);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Picks an icon by lowercase file extension, and the first matching branch wins. Example:
     * "Report.PDF" gets the pdf icon, and a name with no known extension gets the generic file
     * icon.
     */
    public static int getFileIconResId(File file) {
        int resId;
        String filename = file.getName();
        if (file.isDirectory()) {
            resId = R.drawable.ic_explorer_folder;
        } else if (filename.toLowerCase().endsWith(".pdf")) {
            resId = R.drawable.pdf;
        } else if (filename.toLowerCase().endsWith(".txt")) {
            resId = R.drawable.txt;
        } else if (filename.toLowerCase().endsWith(".xls") || filename.toLowerCase().endsWith(".xlsx")) {
            resId = R.drawable.xls;
        } else if (filename.toLowerCase().endsWith(".zip") || filename.toLowerCase().endsWith(".rar") || filename.toLowerCase().endsWith(".gz")) {
            resId = R.drawable.zip;
        } else if (filename.toLowerCase().endsWith(".doc") || filename.toLowerCase().endsWith(".docx") || filename.toLowerCase().endsWith(".wps")) {
            resId = R.drawable.docs;
        } else if (filename.toLowerCase().endsWith(".ppt") || filename.toLowerCase().endsWith(".pptx")) {
            resId = R.drawable.ppt;
        } else if (filename.toLowerCase().endsWith(".html") || filename.toLowerCase().endsWith(".xml")) {
            resId = R.drawable.html;
        } else if (filename.toLowerCase().endsWith(".mp3") || filename.toLowerCase().endsWith(".aac") || filename.toLowerCase().endsWith(".wav") || filename.toLowerCase().endsWith(".ogg") || filename.toLowerCase().endsWith(".wma") || filename.toLowerCase().endsWith(".amr") || filename.toLowerCase().endsWith(".flac")) {
            resId = R.drawable.audio;
        } else if (filename.toLowerCase().endsWith(".mp4") || filename.toLowerCase().endsWith(".rmvb") || filename.toLowerCase().endsWith(".3gp") || filename.toLowerCase().endsWith(".mpg") || filename.toLowerCase().endsWith(".wmv") || filename.toLowerCase().endsWith(".flv")) {
            resId = R.drawable.video;
        } else if (filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".jpeg")) {
            resId = R.drawable.image;
        } else if (filename.toLowerCase().endsWith(".apk")) {
            resId = R.drawable.apk;
        } else {
            resId = R.drawable.file;
        }
        return resId;
    }

    /**
     * Counts only paths that are regular files right now. Folder paths and files that have since
     * been deleted are left out of the number.
     */
    private int countSelectedFiles() {
        int count = 0;
        Iterator it = this.selectedPaths.iterator();
        while (it.hasNext()) {
            if (new File((String) it.next()).isFile()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the stored thumbnail path for a MediaStore image id. It returns null when there is
     * no row or when the file named in DATA no longer exists.
     */
    public static String getThumbnailPath(Context context, long imageId) {
        String ret = null;
        String[] projection = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore.Images.Thumbnails.DATA};
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, projection, MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId, null, null);
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            String data = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            if (new File(data).exists()) {
                ret = data;
            }
        }
        cursor.close();
        return ret;
    }

    /**
     * Uses the same four image extensions as getFileIconResId, compared case-insensitively.
     */
    public static boolean isImageFile(String filename) {
        return filename.toLowerCase().endsWith(".png") || filename.toLowerCase().endsWith(".jpg") || filename.toLowerCase().endsWith(".bmp") || filename.toLowerCase().endsWith(".jpeg");
    }

    /**
     * The selection shared by every FolderFragment. It holds regular file paths, plus folder paths
     * added by a folder scan, which mark a folder as selected.
     */
    public Set<String> selectedPaths = new HashSet();

    /**
     * "/device" is a virtual path equal to rootPath. loadFolder shows it as the list of storages
     * when there is more than one.
     */
    public String currentPath = "/device";
    protected LinearLayout pathBar;
    protected HorizontalScrollView pathScroll;

    protected LinearLayout selectionBar;
    protected Button shareButton;
    protected Button clearButton;

    /**
     * onViewCreated replaces this with the only storage root when just one exists.
     */
    public String rootPath = "/device";
    private Context context;
    public Bitmap imageIcon;
    public Bitmap apkIcon;

    /**
     * The set is cleared before the rows are reset. That way no folder is still in the set, so
     * resetSelection starts no ScanTask.
     */
    public void clearSelection() {
        this.selectedPaths.clear();
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof FolderFragment) {
                ((FolderFragment) fragment).resetSelection();
            }
        }
        this.selectionBar.setVisibility(View.GONE);
    }

    public void shareSelectedFiles() {
        if (this.selectedPaths.size() > 0) {
            // The set is copied into a list so the paths can be read by index.
            ArrayList<String> paths = new ArrayList(this.selectedPaths);
            ArrayList<Uri> uris = new ArrayList();
            ArrayList<Uri> fileUris = new ArrayList();
            String type = "application/octet-stream";
            for (int i = 0; i < this.selectedPaths.size(); i++) {
                File file = new File((String) paths.get(i));
                if (file.isFile()) {
                    // Only regular files become URIs. Content URIs use the FileProvider authority
                    // packageName + ".fileprovider", and file URIs are passed along as well.
                    uris.add(FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", file));
                    fileUris.add(Uri.fromFile(file));
                }
            }
            // A MIME type is guessed only for a single selection. With two or more items the
            // generic octet-stream type is kept.
            if (this.selectedPaths.size() == 1) {
                String extension = AppUtils.getFileExtension(new File((String) paths.get(0)));
                if (!TextUtils.isEmpty(extension)) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if (mimeType != null) {
                        type = mimeType;
                        // APK files are shared with the zip MIME type instead of the Android
                        // package type.
                        if (mimeType.equals("application/vnd.android.package-archive")) {
                            type = "application/zip";
                        }
                    }
                }
            }
            shareItems(uris, fileUris, type);
        }
    }

    public void updateSelectionBar() {
        // Example: three selected files show the bar with the label "Share(3)". Zero files hide
        // the bar and restore the plain label.
        int count = countSelectedFiles();
        if (count > 0) {
            this.selectionBar.setVisibility(View.VISIBLE);

            this.shareButton.setText(getString(R.string.action_share) + "(" + count + ")");
        } else {
            this.selectionBar.setVisibility(View.GONE);
            this.shareButton.setText(R.string.action_share);
        }
    }

    @Override
    public boolean isAdEligible() {
        try {
            FragmentManager fragmentManager = getChildFragmentManager();
            // The first folder is also on the back stack, so popping is only done when more than
            // one entry exists. Otherwise the content area would be left empty. It returns true
            // after popping.
            if (fragmentManager.getBackStackEntryCount() > 1) {
                fragmentManager.popBackStack();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.isAdEligible();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        FileUtils.getStorageRoots(this.context);
        // These bitmaps are the placeholders that loadThumbnail shows while image and APK
        // thumbnails load. The cast requires the resources to be bitmap drawables.
        this.imageIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.image)).getBitmap();
        this.apkIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.apk)).getBitmap();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared before inflating, so this screen's actions replace any that are
        // already present.
        menu.clear();
        inflater.inflate(R.menu.menu_device_browser, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_file_share, container, false);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The selection is cleared whenever the screen stops, so it does not carry over to the
        // next visit.
        clearSelection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.shareButton = view.findViewById(R.id.button_share);
        this.shareButton.setOnClickListener(v -> FileBrowserFragment2.this.onShareClick(v));

        this.clearButton = view.findViewById(R.id.button_clear_selection);
        this.clearButton.setOnClickListener(v -> FileBrowserFragment2.this.onClearClick(v));

        this.pathBar = view.findViewById(R.id.path_bar);
        this.pathScroll = view.findViewById(R.id.path_scroll);
        this.selectionBar = view.findViewById(R.id.selection_bar);

        // With a single storage, browsing starts inside it and the virtual storage list is
        // skipped.
        if (FileUtils.getStorageRoots(this.context).size() == 1) {
            this.rootPath = (String) FileUtils.getStorageRoots(this.context).get(0);
            this.currentPath = this.rootPath;
        }
        showFolder(this.currentPath);
    }

    @Override
    public void setHasOptionsMenu(boolean hasMenu) {
        super.setHasOptionsMenu(hasMenu);
        // getChildFragmentManager throws before the fragment is attached, which is why the call to
        // it is wrapped in a try block. The setting is passed down to every child folder fragment.
        try {
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null) {
                for (Fragment fragment : fragments) {
                    fragment.setHasOptionsMenu(hasMenu);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each navigation pushes a new folder fragment, which lists the folder fresh, onto the child
     * back stack, so going back returns to the previous folder.
     */
    public void showFolder(String path) {
        Fragment folderFragment = new FolderFragment();
        Bundle args = new Bundle();
        args.putString("curPath", path);
        folderFragment.setArguments(args);
        getChildFragmentManager().beginTransaction().replace(R.id.content, folderFragment).addToBackStack("FolderFragment").commit();
    }

    public void updatePathBar(String path) {
        // The bar is rebuilt from scratch, starting with a "home" crumb tagged with rootPath.
        this.pathBar.removeAllViews();
        View rootPathView = LayoutInflater.from(getContext()).inflate(R.layout.path_view, this.pathBar, false);
        TextView tv = rootPathView.findViewById(R.id.text);
        rootPathView.findViewById(R.id.image_arrow).setVisibility(View.GONE);
        tv.setText(R.string.home);
        tv.setTag(this.rootPath);
        this.pathBar.addView(rootPathView);
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                String path = (String) view.findViewById(R.id.text).getTag();
                // A crumb for the folder already shown is ignored, so no duplicate fragment is
                // pushed.
                if (!path.equals(FileBrowserFragment2.this.currentPath)) {
                    FileBrowserFragment2.this.currentPath = path;
                    FileBrowserFragment2.this.showFolder(path);
                }
            }
        };
        rootPathView.setOnClickListener(onClickListener);
        if (!path.equals(this.rootPath)) {
            View view;
            String temp = "";
            // The path is rebuilt one segment at a time in temp. The leading empty segment from
            // the first "/" is skipped.
            String[] folders = path.split(File.separator);
            boolean start = false;
            for (String folderName : folders) {
                if (!folderName.isEmpty()) {
                    temp = temp + File.separator + folderName;
                    // Crumbs start at a storage root when there are several, or at the first
                    // prefix longer than rootPath when there is one. Example: rootPath
                    // /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera give crumbs
                    // DCIM and Camera.
                    if (!start) {
                        if (FileUtils.getStorageRoots(this.context).size() > 1) {
                            if (FileUtils.getStorageRoots(this.context).contains(temp)) {
                                start = true;
                            }
                        } else if (temp.startsWith(this.rootPath) && temp.length() > this.rootPath.length()) {
                            start = true;
                        }
                    }
                    if (start) {
                        view = LayoutInflater.from(getContext()).inflate(R.layout.path_view, this.pathBar, false);
                        tv = view.findViewById(R.id.text);
                        if (temp.equals(Environment.getExternalStorageDirectory().getAbsolutePath())) {
                            tv.setText(getString(R.string.internal_storage));
                        } else {
                            tv.setText(folderName);
                        }
                        this.pathBar.addView(view);
                        // Each crumb's tag holds its full path prefix, which the shared click
                        // listener opens.
                        tv.setTag(temp);
                        view.setOnClickListener(onClickListener);
                    }
                }
            }
        }
        // tv is now the last crumb, or home at the root, and it is marked as the current folder.
        tv.setSelected(true);
        // The scroll is delayed so the new crumbs are laid out first. 17 and 66 are
        // View.FOCUS_LEFT and View.FOCUS_RIGHT, which bring the current crumb into view at the end
        // where text flows.
        this.pathScroll.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (FileBrowserFragment2.isDefaultLocaleRtl()) {
                    FileBrowserFragment2.this.pathScroll.fullScroll(17);
                } else {
                    FileBrowserFragment2.this.pathScroll.fullScroll(66);
                }
            }
        }, 100L);
    }
}
