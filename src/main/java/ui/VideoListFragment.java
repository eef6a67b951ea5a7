/*
 * Lists the device's videos from the media store as a selectable list and lets the user share the
 * selected ones or open one in a viewer. startScan runs scanVideos on a worker thread, which fills
 * scannedVideos. It then posts updateAdapter to the handler, which swaps that list into videos and
 * installs a fresh adapter. Row taps flip each VideoItem's selected flag, and updateBottomBar
 * shows the count; shareSelected turns the flagged items into URI lists. Thumbnails come from
 * loadDrawable, keyed by video path. The context field is assigned in onCreate and used by
 * scanning, URI building and thumbnail lookup, so onCreate must run before any of them.
 */
package ui;

import app.settings.AppSettings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.share.AppUtils;
import app.share.MediaUtils;
import androidx.recyclerview.widget.DividerItemDecoration;
import com.lanlera.shareapps.ImageLoadingFragment;
import com.lanlera.shareapps.R;
import model.FileItem;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class VideoListFragment extends ImageLoadingFragment {
    protected RecyclerView videoList;
    protected LinearLayout bottomBar;
    protected Button shareButton;
    protected Button cancelButton;
    protected TextView emptyView;
    private AppSettings settings;
    private Menu menu;
    /**
     * The list that the adapter, selection and sharing read; updateAdapter replaces it wholesale,
     * and a scan never edits it in place.
     */
    protected ArrayList<VideoItem> videos = new ArrayList<>();
    private VideoAdapter adapter;
    /**
     * Blocks a second scan while one is pending; volatile because the worker thread sets it and
     * the handler's thread clears it.
     */
    private volatile boolean loading = false;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * fragment; it carries scan results back from the worker.
     */
    private Handler handler = new Handler();
    /**
     * Filled off the main thread by scanVideos and made visible only when updateAdapter assigns it
     * to videos.
     */
    private ArrayList<VideoItem> scannedVideos = new ArrayList<>();
    private Context context;

    /**
     * Called from onViewCreated after the views are found, because updateAdapter touches
     * emptyView; on the first call the list is still empty, so the empty view shows until a scan
     * finishes.
     */
    private void setupRecyclerView() {
        // use a linear layout manager
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(getActivity());
        videoList.setLayoutManager(layoutManager);
        videoList.setHasFixedSize(true);
        videoList.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        updateAdapter();
    }

    /**
     * Linear search that returns the first item whose path matches, or null when none does.
     */
    private VideoItem findVideo(String path) {
        for (VideoItem video : videos) {
            if (video.path.equals(path)) {
                return video;
            }
        }
        return null;
    }

    /**
     * Walks the whole list on each call, and that happens on every row tap and select-all.
     */
    private int countSelected() {
        int count = 0;
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).selected) {
                count++;
            }
        }
        return count;
    }

    /**
     * Takes only the first thumbnail row for this video id and returns null when the cursor is
     * null, no row matches, or the stored file no longer exists, so that loadDrawable falls back
     * to generating a frame.
     */
    private String getThumbnailPath(long id) {
        String[] proj = {MediaStore.Video.Thumbnails._ID, MediaStore.Video.Thumbnails.VIDEO_ID, MediaStore.Video.Thumbnails.DATA};
        ContentResolver crThumb = context.getContentResolver();
        Cursor cursor = crThumb.query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, proj, MediaStore.Video.Thumbnails.VIDEO_ID + "=" + id, null, null);
        if (cursor == null) {
            return null;
        }
        String path = null;
        if (cursor.moveToFirst()) {
            path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            if (path != null && !new File(path).exists()) {
                path = null;
            }
        }
        cursor.close();
        return path;
    }

    /**
     * After this assignment videos and scannedVideos are the same object until the next scanVideos
     * allocates a new list, so a new scan never disturbs the rows on screen. A new adapter rebinds
     * every row. Before the view exists only the data is swapped.
     */
    private void updateAdapter() {
        videos = scannedVideos;
        adapter = new VideoAdapter();
        if (videoList != null) {
            videoList.setAdapter(adapter);
            if (videos.size() == 0) {
                emptyView.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    private void onShareClick(View v) {
        shareSelected();
    }

    private void onCancelClick(View v) {
        clearSelection();
    }

    /**
     * Only sets the flags; callers must refresh the adapter and the bottom bar themselves.
     */
    private void selectAll(boolean selected) {
        if (selected) {
            for (int i = 0; i < videos.size(); i++) {
                videos.get(i).selected = true;
            }
        } else {
            for (int i = 0; i < videos.size(); i++) {
                videos.get(i).selected = false;
            }
        }
    }

    /**
     * With three items selected, the button reads the share string followed by "(3)"; with none,
     * the bar hides and the plain label is restored.
     */
    private void updateBottomBar() {
        int count = countSelected();
        if (count > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            shareButton.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            bottomBar.setVisibility(View.GONE);
            shareButton.setText(R.string.share);
        }
    }

    /**
     * Rows are read newest-modified first and then skipped if the path is null, contains this
     * app's package name, no longer exists, or is too small. Size and last-modified time come from
     * the file system, not from the media store. The final sort decides the order shown.
     */
    protected void scanVideos() {
        scannedVideos = new ArrayList<VideoItem>();
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA, MediaStore.Video.Media.DURATION};
        Cursor cur = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " desc");
        if (cur != null) {
            if (cur.moveToFirst()) {
                String path;
                long id;
                long duration;
                int dataColumn = cur.getColumnIndex(MediaStore.MediaColumns.DATA);
                int idColumn = cur.getColumnIndex(MediaStore.MediaColumns._ID);
                int durationColumn = cur.getColumnIndex(MediaStore.Video.Media.DURATION);
                do {
                    id = cur.getLong(idColumn);
                    path = cur.getString(dataColumn);
                    duration = cur.getLong(durationColumn);
                    // A continue in a do-while jumps to the moveToNext condition, so skipped rows
                    // still advance the cursor.
                    if (path == null) {
                        continue;
                    }
                    if (path.contains(context.getPackageName())) {
                        continue;
                    }
                    File file = new File(path);
                    if (!file.exists()) {
                        continue;
                    }
                    // 10 KiB is 10240 bytes, and the check is inclusive: a 10240-byte file is
                    // skipped, while a 10241-byte file is kept.
                    long MIN_SIZE = 10 * 1024;
                    if (file.length() <= MIN_SIZE) {
                        continue;
                    }
                    VideoItem video = new VideoItem();
                    video.id = id;
                    video.size = file.length();
                    video.lastModified = file.lastModified();
                    video.name = file.getName();
                    video.path = path;
                    video.duration = duration;
                    scannedVideos.add(video);
                } while (cur.moveToNext());
            }
            cur.close();
        }
        // Sorted with the saved sort index before publishing, the same index the sort dialog
        // stores.
        FileItem.sort(scannedVideos, settings.getVideoSortType());
    }

    /**
     * Resets every flag, rebinds rows and hides the bar. It also unchecks the select-all item and
     * restores its plain icon, so the next tap on it selects everything again.
     */
    public void clearSelection() {
        selectAll(false);
        adapter.notifyDataSetChanged();
        bottomBar.setVisibility(View.GONE);
        // The menu field stays null until onCreateOptionsMenu has run.
        if (menu != null && menu.findItem(R.id.menu_select_all) != null) {
            menu.findItem(R.id.menu_select_all).setChecked(false);
            menu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_select_all);
        }
    }

    /**
     * Does nothing when no item is selected. Each selected file yields a file URI and a content
     * URI under the package name plus ".fileprovider" authority, at matching indexes, and both
     * lists go to shareItems with a generic video type.
     */
    public void shareSelected() {
        if (countSelected() < 1) {
            return;
        }
        ArrayList<Uri> contentUris = new ArrayList<>();
        // Both lists hold the selected files in the same order: fileUris holds file URIs and
        // contentUris holds FileProvider content URIs.
        ArrayList<Uri> fileUris = new ArrayList<>();
        for (int i = 0; i < videos.size(); i++) {
            if (videos.get(i).selected) {
                fileUris.add(Uri.fromFile(new File(videos.get(i).path)));
                contentUris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(videos.get(i).path)));
            }
        }
        shareItems(contentUris, fileUris, "video/*");
    }

    /**
     * The flag is set on the worker and cleared only in the posted runnable, after the adapter
     * update, so another scan can start once results are on screen. If the fragment is detached by
     * then, the update is skipped but the flag is still cleared.
     */
    public void startScan() {
        if (loading) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                loading = true;
                scanVideos();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            updateAdapter();
                        }
                        loading = false;
                    }
                });
            }
        }.start();
    }

    // Clears the selection if the bottom bar is shown and reports that it was handled.
    @Override
    public boolean isAdEligible() {
        if (bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
            clearSelection();
            return true;
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Assigns the context field inline; every later use of context depends on this line.
        settings = AppSettings.getInstance(context = getContext());
        // The cast requires the placeholder resource to be a bitmap drawable.
        setPlaceholder(((BitmapDrawable) getResources().getDrawable(R.drawable.video_placeholder)).getBitmap());
    }

    @Override
    public void onCreateOptionsMenu(Menu prepareMenu, MenuInflater inflater) {
        // Clearing first keeps menu items from appearing twice when the menu is rebuilt.
        prepareMenu.clear();
        inflater.inflate(R.menu.video_list, prepareMenu);
        menu = prepareMenu;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.file_list, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        switch (item.getItemId()) {
            case R.id.menu_select_all:
                // The checked state before this tap decides the action. If it was unchecked, every
                // item is selected, the item is marked checked and the checked icon is shown. If
                // it was checked, the reverse happens.
                boolean selectAll = item.isChecked();
                selectAll(!selectAll);
                item.setChecked(!selectAll);
                if (selectAll) {
                    item.setIcon(R.drawable.ic_select_all);
                } else {
                    item.setIcon(R.drawable.ic_select_all_checked);
                }
                updateBottomBar();
                adapter.notifyDataSetChanged();
                break;
            case R.id.menu_sort:
                // The saved index preselects the choice. Picking an entry sorts the visible list
                // in place, refreshes it and stores the index that scanVideos later uses.
                new AlertDialog.Builder(getActivity()).setTitle(R.string.sort_by).setSingleChoiceItems(R.array.media_sort_types, settings.getVideoSortType(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        FileItem.sort(videos, which);
                        adapter.notifyDataSetChanged();
                        dialog.dismiss();
                        settings.setVideoSortType(which);
                    }
                }).show();
                break;
        }
        // Reports every item as handled, including ones this switch ignores.
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops the selection, so the bottom bar is hidden when the user comes
        // back.
        clearSelection();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        videoList = view.findViewById(R.id.file_list);
        shareButton = view.findViewById(R.id.btn_next);
        shareButton.setOnClickListener(v -> onShareClick(v));
        cancelButton = view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> onCancelClick(v));
        bottomBar = view.findViewById(R.id.bottom_bar);
        emptyView = view.findViewById(R.id.empty);
        setupRecyclerView();
        // Runs after the views and adapter are set up, so the posted update has a list to attach
        // to.
        startScan();
    }

    @Override
    public Drawable loadDrawable(String path) {
        try {
            VideoItem video = findVideo(path);
            if (video == null) {
                return null;
            }
            String thumbPath = getThumbnailPath(video.id);
            Bitmap bitmap;
            if (thumbPath != null) {
                // Records the found thumbnail path on the item.
                video.thumbnailPath = thumbPath;
                bitmap = MediaUtils.decodeScaledBitmap(thumbPath, getResources().getDimensionPixelOffset(R.dimen.video_thumbnail_width),
                        getResources().getDimensionPixelOffset(R.dimen.video_thumbnail_height));
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.MINI_KIND);
            }

            if (bitmap != null && !destroyed) {
                return new BitmapDrawable(getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * id is the media-store row id used for the thumbnail lookup; duration is the raw DURATION
     * column value given to formatDuration.
     */
    public class VideoItem extends FileItem {
        public long id;
        public String path;
        public String thumbnailPath;
        public long duration;
    }

    /**
     * Reads the outer videos field at each call, so it always reflects the list that updateAdapter
     * last assigned.
     */
    class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {

        public VideoAdapter() {
        }

        public class VideoViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public TextView titleText;
            public TextView durationText;
            public TextView sizeText;
            public CheckBox checkBox;
            public ImageView playButton;

            public VideoViewHolder(View v) {
                super(v);
                thumbnail = v.findViewById(R.id.thumbnail);
                titleText = v.findViewById(R.id.title);
                durationText = v.findViewById(R.id.duration);
                sizeText = v.findViewById(R.id.size);
                checkBox = v.findViewById(R.id.checkbox);
                playButton = v.findViewById(R.id.play_icon);
                // The play icon and a long press both open the video in an external viewer through
                // a FileProvider URI and grant read access; a failure is only printed.
                playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(videos.get(getAdapterPosition()).path)), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Flips the flag at the row's current adapter position and updates the
                        // checkbox directly, without rebinding the row.
                        videos.get(getAdapterPosition()).selected = !videos.get(getAdapterPosition()).selected;
                        checkBox.setChecked(videos.get(getAdapterPosition()).selected);
                        updateBottomBar();
                    }
                });
                v.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(videos.get(getAdapterPosition()).path)), "video/*");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return true;
                    }
                });
            }
        }

        @Override
        public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getActivity().getLayoutInflater().inflate(R.layout.file_list_item_with_thumbnail, parent, false);
            return new VideoViewHolder(v);
        }

        @Override
        public void onBindViewHolder(VideoViewHolder holder, int position) {
            VideoItem video = videos.get(position);
            // Name and size are read from the file on each bind, not from the values stored at
            // scan time.
            holder.durationText.setText(MediaUtils.formatDuration(video.duration));
            holder.titleText.setText(new File(video.path).getName());
            holder.sizeText.setText(AppUtils.formatFileSize(new File(video.path).length()));
            String path = video.path;
            // Thumbnail lookup order: the in-memory cache first, then a weakly held bitmap that is
            // still alive and not recycled, and only then an async load that ends in loadDrawable.
            if (memoryCache.get(path) != null) {
                Bitmap bitmap = (Bitmap) memoryCache.get(path);
                holder.thumbnail.setImageBitmap(bitmap);
            } else if (recycledBitmaps.containsKey(path) && recycledBitmaps.get(path).get() != null
                    && !recycledBitmaps.get(path).get().isRecycled()) {
                Bitmap bitmap = recycledBitmaps.get(path).get();
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                loadImageAsync(path, holder.thumbnail);
            }
            // The checkbox mirrors the item's flag each time a view is reused, so a recycled view
            // never keeps another row's state.
            holder.checkBox.setTag(position);
            holder.checkBox.setChecked(videos.get(position).selected);
        }

        @Override
        public int getItemCount() {
            return videos.size();
        }
    }
}
