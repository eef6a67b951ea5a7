/*
 * Lists the files received into the sub-folders of FileUtils.shareDir in a RecyclerView.
 * It runs either as a full list with a menu per row or as a short preview capped at three rows,
 * chosen by the "showAll" argument. loadFiles rebuilds the shared files list of FileItem entries
 * and notifies FileAdapter, which binds each row and reads that same list from its click handlers.
 * Icons for .apk/.apks and image files go through loadThumbnail, which checks the caches before
 * calling loadImageWithBitmap. In full mode files load once in onViewCreated; in preview mode they
 * reload on every onResume call.
 */
package com.lanlera.shareapps;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppSettings;
import app.filebrowser.FileBrowserFragment;
import app.share.AppUtils;
import app.share.FileUtils;
import model.FileItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ReceivedFilesFragment  extends BaseImageLoadingFragment {
    protected RecyclerView recyclerView;
    private FileAdapter adapter;
    /**
     * Holds FileItem entries; loadFiles swaps in a new list instead of clearing this one, and
     * deleteItem removes entries from it in place.
     */
    private List files = new ArrayList();
    protected TextView emptyView;
    /**
     * True by default; onViewCreated overwrites it from the "showAll" boolean when getArguments() is
     * non-null. It decides when files load, whether rows are capped at three, whether action
     * buttons show and whether a banner is attached.
     */
    private boolean showAll = true;
    private Context context;
    /**
     * Placeholder bitmaps handed to loadThumbnail: fileIcon for apk rows, folderIcon for image
     * rows; both are decoded once in onCreate.
     */
    private Bitmap fileIcon;
    private Bitmap folderIcon;
    /**
     * Found in onViewCreated and set back to null in onDestroyView after being detached.
     */
    protected RelativeLayout adContainer;

    /**
     * Calls setHasOptionsMenu(true), stores getContext() as the context used for icons, file opening and toasts, and
     * decodes both placeholder bitmaps once for all rows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        context = getContext();
        // The casts require both drawable resources to be bitmap drawables; any other drawable
        // type throws ClassCastException here.
        folderIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.received_folder)).getBitmap();
        fileIcon = ((BitmapDrawable) getResources().getDrawable(R.drawable.received_file)).getBitmap();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_received_files, container, false);
    }

    /**
     * Detaches the ad container only when getActivity() is a BaseBannerActivity and a container was
     * found; super.onDestroyView runs last.
     */
    @Override
    public void onDestroyView() {
        if (getActivity() instanceof BaseBannerActivity && adContainer != null) {
            ((BaseBannerActivity) getActivity()).detachContainer(adContainer);
        }
        // With the field null, the non-null check above stops a later onDestroyView call from detaching the
        // same view a second time.
        adContainer = null;
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The preview reloads on each onResume call, so its three rows pick up newly received files; the
        // full list loads only in onViewCreated.
        if (!showAll) {
            loadFiles(FileUtils.shareDir);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = view.findViewById(R.id.list);
        emptyView = view.findViewById(R.id.alert);
        adContainer = view.findViewById(R.id.ad_container);
        if (getArguments() != null) {
            showAll = getArguments().getBoolean("showAll");
        }
        // The adapter has to exist before loadFiles, because loadFiles calls notifyDataSetChanged
        // on it.
        setupRecyclerView();
        if (showAll) {
            loadFiles(FileUtils.shareDir);
        }
    }



    private void setupRecyclerView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(true);
        adapter = new FileAdapter();
        recyclerView.setAdapter(adapter);
        // Only the full list attaches a banner, and only when AccountManager reports that ads
        // should be shown.
        if (showAll && !AppSettings.getInstance(context).isPurchased()) {
            ((BaseBannerActivity)getActivity()).attachContainer(adContainer);
        }
    }
    /**
     * Scans exactly one level of sub-folders, so files lying directly in path are not listed:
     * receivedDir/apk/a.apk is included but receivedDir/a.apk is not. A missing dir or a null
     * listing returns early, leaving the previous list and the empty view as they were.
     */
    private void loadFiles(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return;
        }
        File[] folders = dir.listFiles();
        if (folders == null) {
            return;
        }
        files = new ArrayList<FileItem>();
        // Collect the contents of every received sub-folder except the backup folder
        List<File> subFiles = new ArrayList<File>();
        for (File file : folders) {
            if(file.isDirectory() && !file.getName().equals(FileUtils.FileCategory.BACKUP.getLabel())) {
                File[] subs = file.listFiles();
                // listFiles gives null for a folder it cannot read; such folders add nothing.
                if (subs != null) {
                    subFiles.addAll(Arrays.asList(subs));
                }
            }
        }
        // The empty view follows whether any sub-folder files were collected, so a folder holding
        // only the backup folder or empty sub-folders shows it too.
        if (subFiles.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < subFiles.size(); i++) {
            File sub = subFiles.get(i);
            FileItem fileItem = new FileItem();
            fileItem.name = sub.getName();
            fileItem.path = sub.getPath();
            fileItem.lastModified = sub.lastModified();
            fileItem.size = sub.length();
            files.add(fileItem);
        }
        // Sort type 5 puts the newest first; the preview shows at most three of the list.
        FileItem.sort(files, 5);
        adapter.notifyDataSetChanged();
    }

    /**
     * For names ending in ".apks" (case-sensitive) it asks AppUtils to parse the package and take
     * its icon. A null parse result or any exception falls through to FileBrowserFragment.getFileDrawable,
     * as does every other path.
     */
    @Override
    public Drawable loadBitmap(String path) {
        if (path.endsWith(".apks")) {
            try {
                AppUtils.ApkInfo apkInfo = AppUtils.parseApksInfo(path);
                if (apkInfo != null) {
                    // parseApksInfo keeps the icon's entry path in iconEntryPath.
                    Bitmap icon = AppUtils.readBaseApkIcon(context, path, apkInfo.iconEntryPath);
                    return icon == null ? null : new BitmapDrawable(getResources(), icon);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return FileBrowserFragment.getFileDrawable(context, path);
    }

    /**
     * Holds no data of its own; it reads the fragment's files list and showAll flag directly.
     */
    class FileAdapter extends RecyclerView.Adapter {

        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = ReceivedFilesFragment.this.getLayoutInflater().inflate(R.layout.received_file_item, parent, false);
            return new ViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bindFileItem((ViewHolder)holder, position);
        }

        /**
         * Checks memoryCache first, then removedBitmaps, whose entry is used only when
         * get() returns a bitmap that is not recycled. Failing both, loadImageWithBitmap is called
         * with defaultIcon.
         */
        private void loadThumbnail(String path, ImageView imageView, Bitmap defaultIcon) {
            //first try to get from cache
            WeakReference<Bitmap> removed = (WeakReference<Bitmap>) removedBitmaps.get(path);
            if (memoryCache.get(path) != null) {
                imageView.setImageBitmap((Bitmap) memoryCache.get(path));
            } else if (removed != null && removed.get() != null
                    && !removed.get().isRecycled()) {
                imageView.setImageBitmap(removed.get());
            } else {
                loadImageWithBitmap(path, imageView, defaultIcon);
            }
        }

        public void bindFileItem(ViewHolder holder, int position) {
            // position indexes files directly, so it must stay below files.size(); getItemCount
            // bounds the positions that get bound.
            File file = new File(((FileItem) files.get(position)).path);
            // Names align right for right-to-left layouts and left otherwise, following
            // FileBrowserFragment.isRtl.
            if (FileBrowserFragment.isRtl()) {
                holder.nameView.setGravity(Gravity.RIGHT);
            } else {
                holder.nameView.setGravity(Gravity.LEFT);
            }
            holder.nameView.setText(file.getName());
            // File.length has no defined meaning for a folder, so the size view is hidden for
            // folders.
            if (file.isDirectory()) {
                holder.sizeView.setVisibility(View.GONE);
            } else {
                holder.sizeView.setVisibility(View.VISIBLE);
                holder.sizeView.setText(AppUtils.formatFileSize(file.length()));

            }
            // Lowercasing sends names such as "App.APK" to the thumbnail path too. Image files get
            // folderIcon as their placeholder, and all other files get a static icon from
            // FileBrowserFragment.getFileIconRes.
            if (file.getName().toLowerCase().endsWith(".apk") || file.getName().toLowerCase().endsWith(".apks")) {
                loadThumbnail(file.getPath(), holder.iconView, fileIcon);
            } else if (FileBrowserFragment.isImageFile(file.getName())) {
                loadThumbnail(file.getPath(), holder.iconView, folderIcon);
            } else {
                holder.iconView.setImageResource(FileBrowserFragment.getFileIconRes(file));
            }
        }

        @Override
        public int getItemCount() {
            // The short preview shows at most three entries
            if (!showAll && files.size() > 3) {
                return 3;
            }
            return files.size();
        }

        /**
         * Listeners are attached once per holder and find their row through getAdapterPosition at
         * click time, so a recycled holder still opens its current file.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public ImageView iconView;
            public TextView sizeView;
            public View actionView;

            public ViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.name);
                iconView = v.findViewById(R.id.image);
                sizeView = v.findViewById(R.id.size);
                actionView = v.findViewById(R.id.action);
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = getAdapterPosition();
                        // getAdapterPosition is negative (NO_POSITION) while a row is being
                        // removed or rebound, so the bounds check stops an out-of-range lookup.
                        if (position >= 0 && files.size() > position) {
                            FileUtils.openFile(context, ((FileItem)files.get(position)).path);
                        }
                    }
                });
                // Preview rows hide the action button, so the menus below exist only in the full
                // list.
                if (!showAll) {
                    actionView.setVisibility(View.GONE);
                } else {
                    actionView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            final AlertDialog.Builder builder = new AlertDialog.Builder(ReceivedFilesFragment.this.getActivity());
                            final int position = getAdapterPosition();
                            if (position >= 0 && files.size() > position) {
                                // Folders get a two-choice menu (0 opens, 1 shows the path). Files
                                // get four choices (0 open, 1 share, 2 delete after confirmation,
                                // 3 show the path). These which values must follow the item order
                                // of the resource passed to setItems.
                                if (new File(((FileItem) files.get(position)).path).isDirectory()) {
                                    builder.setItems(R.array.received_folder_actions, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if(which == 0) {
                                                FileUtils.openFile(context, ((FileItem)files.get(position)).path);
                                            } else if(which == 1) {
                                                showPathDialog(((FileItem)files.get(position)).path);
                                            }

                                        }
                                    });
                                } else {
                                    builder.setItems(R.array.received_file_actions, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == 0) {
                                                FileUtils.openFile(context, ((FileItem) files.get(position)).path);
                                            } else if (which == 1) {
                                                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                                                        new File(((FileItem) files.get(position)).path));
                                                shareUris(uri, Uri.fromFile(new File(((FileItem) files.get(position)).path)), FileUtils.getMimeType(((FileItem) files.get(position)).path));
                                            } else if (which == 2) {
                                                final AlertDialog.Builder deleteBuilder = new AlertDialog.Builder(ReceivedFilesFragment.this.getActivity());
                                                deleteBuilder.setTitle(R.string.delete_file_title);
                                                deleteBuilder.setMessage(((FileItem) files.get(position)).path);
                                                // The position captured at the menu click is reused
                                                // when the confirmation is accepted.
                                                deleteBuilder.setPositiveButton(R.string.delete, (confirmDialog, button) -> deleteItem(position, confirmDialog, button));
                                                deleteBuilder.setNegativeButton(R.string.cancel, null);
                                                deleteBuilder.create().show();
                                            } else if (which == 3) {
                                                showPathDialog(((FileItem) files.get(position)).path);
                                            }
                                        }

                                        // Removes the entry only when File.delete succeeds; on
                                        // failure the row stays and a toast is shown. Folders
                                        // never reach this menu, since they get the two-choice
                                        // one.
                                        private void deleteItem(int position, DialogInterface dialog, int which) {
                                            File file = new File(((FileItem)files.get(position)).path);
                                            boolean deleted = file.delete();
                                            if (deleted) {
                                                files.remove(position);
                                                adapter.notifyDataSetChanged();
                                            } else {
                                                Toast.makeText(context, R.string.delete_failed, Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    });

                                }
                                // Reached only after the position check passed; otherwise the
                                // builder is dropped and no dialog appears.
                                builder.create().show();
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Shows the path as stored in the FileItem, after the "Path: " prefix, with
     * android.R.string.ok as its only button, with no listener.
     */
    private void showPathDialog(String path) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.file_path_title);
        builder.setMessage("Path: " + path);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }

}
