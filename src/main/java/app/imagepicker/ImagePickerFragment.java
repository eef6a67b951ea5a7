/*
 * Builds a two-tab image picker: images in the public DCIM/Camera folder go in a grid split by
 * date headers, and all other images go in a plain grid. A background thread queries MediaStore
 * and replaces the lists and date groups. A handler then rebuilds the adapters on the fragment's
 * thread. Selection lives in each item's selected flag, which clicks, select-all and clear change.
 * Every count, the bottom bar and sharing read that flag across both lists. Thumbnails are found
 * through the superclass's caches or loaded through loadDrawable, which uses a MediaStore
 * thumbnail when one exists.
 */
package app.imagepicker;

import app.settings.AppSettings;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import model.FileItem;
import app.share.MediaUtils;
import app.share.TimeFormatUtils;

import com.lanlera.shareapps.ImageLoadingFragment;
import com.lanlera.shareapps.R;
import com.lanlera.shareapps.views.SectionHeaderAdapter;
import com.lanlera.shareapps.views.PinnedHeaderRecyclerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 图片选择界面。
 */
public class ImagePickerFragment extends ImageLoadingFragment {
    /**
     * Maps each date label to the first camera image seen with that label; that item's count holds
     * the group size. Insertion order is kept, so header order follows the cursor order.
     */
    private LinkedHashMap dateGroups = new LinkedHashMap();
    private Context context;
    /**
     * Replaced as a whole by loadImages rather than edited in place, so adapters built earlier
     * still point at the old list until setupAdapters runs again.
     */
    private List cameraImages = new ArrayList();
    private List otherImages = new ArrayList();
    protected LinearLayout otherTab;
    protected TextView otherCountText;
    protected TextView cameraCountText;
    /**
     * Posts the UI update from the loader thread; it is bound to the thread that constructs the
     * fragment.
     */
    private Handler handler = new Handler();
    private AppSettings settings;
    private Menu optionsMenu;
    private SectionHeaderAdapter cameraAdapter;
    private ImageAdapter otherAdapter;
    protected PinnedHeaderRecyclerView cameraGrid;
    protected RecyclerView otherGrid;
    protected LinearLayout cameraTab;
    /**
     * 0 means the camera tab is shown and 1 the other tab; select-all and the spacing decoration
     * both branch on it.
     */
    private int tabIndex = 0;
    /**
     * Read before a load starts and cleared only after the posted UI update, so calls made while a
     * load is running return at once.
     */
    private volatile boolean loading = false;
    protected Button confirmButton;
    protected Button clearButton;

    protected LinearLayout bottomBar;

    class DateHeaderProvider implements PinnedHeaderRecyclerView.OnHeaderUpdateListener {
        protected TextView titleView;
        private Context context;

        public DateHeaderProvider(Context context) {
            this.context = context;
        }

        @Override
        public View createHeaderView() {
            // Inflated against cameraGrid for layout params but not attached; the title view is
            // kept so that later bind calls can update it.
            ViewGroup container = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.pinned_header_view, cameraGrid, false);
            this.titleView = container.findViewById(R.id.title);

            return container;
        }

        @Override
        public void bindHeaderView(View header, SectionHeaderAdapter.SectionHeader sectionHeader) {
            // Only the title view from the most recent createHeaderView call is updated; the
            // header argument itself is not used.
            if (sectionHeader != null) {
                this.titleView.setText(sectionHeader.getTitle());
            }
        }
    }


    /**
     * Spreads a fixed spacing across the columns so every cell has the same width and the outer
     * edges get the full spacing.
     */
    private class GridSpacingDecoration extends RecyclerView.ItemDecoration {
        private int columns;
        private int spacing;

        public GridSpacingDecoration(int columns, int spacing) {
            this.columns = columns;
            this.spacing = spacing;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int position = parent.getChildAdapterPosition(view);

            // On the camera tab, adapter positions are shifted by the section header, so the
            // position is rebased to the item's index inside its date group. Items with no group
            // get no offsets.
            if (tabIndex == 0) {
                SectionHeaderAdapter.SectionHeader header = cameraAdapter.findSectionForItem(position);
                if (header == null) {
                    return;
                }

                position -= (header.getPosition() + 1);
            }

            int column = position % columns;

            // With 3 columns and spacing 10 (integer division): column 0 gets left 10, right 3;
            // column 1 gets left 7, right 6; column 2 gets left 4, right 10. Each gap between
            // cells adds up to 10.
            outRect.left = spacing - column * spacing / columns;
            outRect.right = (column + 1) * spacing / columns;

            // Only the first row of a group gets top spacing; every row gets bottom spacing, so
            // rows are 10 apart.
            if (position < columns) {
                outRect.top = spacing;
            }

            outRect.bottom = spacing;
        }
    }

    /**
     * Adapter over a list of ImageItem; the camera list is wrapped by SectionHeaderAdapter, and
     * the other list is set on its grid directly.
     */
    class ImageAdapter extends RecyclerView.Adapter {
        private List items;

        public ImageAdapter(List items) {
            this.items = items;
        }

        private List getItems() {
            return items;
        }

        /**
         * Picks the bitmap source in order: the memory cache, then a weakly held bitmap that has
         * not been recycled, and finally an asynchronous serial load into the view. The check mark
         * reflects the item's selected flag each time the holder is rebound.
         */
        public void bindItem(ImageViewHolder holder, int position) {
            ImageItem item = (ImageItem) getItems().get(position);
            String path = item.path;
            holder.item = item;

            // A weak reference can be cleared at any time, so the referent is checked for null and
            // for isRecycled before use.
            if (memoryCache.get(path) != null) {
                Bitmap bitmap = (Bitmap) memoryCache.get(path);
                holder.thumbnail.setImageBitmap(bitmap);
            } else if (recycledBitmaps.containsKey(path) && ((WeakReference) recycledBitmaps.get(path)).get() != null
                    && !((Bitmap) ((WeakReference) recycledBitmaps.get(path)).get()).isRecycled()) {
                Bitmap bitmap = (Bitmap) ((WeakReference) recycledBitmaps.get(path)).get();
                holder.thumbnail.setImageBitmap(bitmap);
            } else {
                loadImageSerial(path, holder.thumbnail);
            }

            if (item.selected) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }
        }

        @Override
        public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getActivity().getLayoutInflater().inflate(R.layout.image_picker_view, parent, false);
            // Sizes square cells to a third of the fragment's width after 40 pixels are removed;
            // e.g. a 1080-pixel width gives round(1040 / 3) = 347.
            int width = Math.round((getView().getMeasuredWidth() - 40) / 3F);

            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.width = width;
            params.height = width;
            view.setLayoutParams(params);

            return new ImageViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return getItems().size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItem((ImageViewHolder) holder, position);
        }

        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView thumbnail;
            public View checkMark;
            public ImageItem item;

            public ImageViewHolder(View view) {
                super(view);
                this.thumbnail = view.findViewById(R.id.imageView);
                this.checkMark = view.findViewById(R.id.checkMark);

                // The holder's item is replaced on each bind, so this listener toggles whichever
                // image the cell shows at click time.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.selected = !item.selected;
                        if (item.selected) {
                            checkMark.setVisibility(View.VISIBLE);
                        } else {
                            checkMark.setVisibility(View.GONE);
                        }

                        updateSelectButton();
                    }
                });

                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Opens the full image in an external viewer through a FileProvider
                        // content URI; the read grant lets the viewer open the file.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(
                                FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(item.path)),
                                "image/*");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        // startActivity throws when no app can handle the intent; the error is
                        // only printed and the long click still counts as handled.
                        try {
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return true;
                    }
                });
            }
        }
    }

    // 图片项。
    public class ImageItem extends FileItem {
        public String path;
        public String folder;

        public long mediaId;
        public String thumbnailPath;
        public int count;

        // 图片日期标签
        public String dateLabel;
    }

    /**
     * Linear search, camera list first; returns the first item whose path matches, or null if
     * neither list has it.
     */
    private ImageItem findItemByPath(String path) {
        for (ImageItem imageItem : (List<ImageItem>) cameraImages) {
            if (imageItem.path.equals(path))
                return imageItem;
        }
        for (ImageItem imageItem : (List<ImageItem>) otherImages) {
            if (imageItem.path.equals(path))
                return imageItem;
        }

        return null;
    }

    /**
     * Runs on the loader thread and builds new lists and date groups in local variables. It
     * assigns them to the fields only at the end, so the UI never sees a half-built list. Rows
     * come newest first by date_modified, so camera images with the same date label are usually
     * adjacent, which the header positions in setupAdapters rely on.
     */
    private void loadImages() {
        List images = new ArrayList();
        List imagesOther = new ArrayList();
        // 按日期分组，key为日期标签，value为该组第一张图片
        LinkedHashMap dateGroups = new LinkedHashMap();
        
        // Any image whose path begins with this folder's path is a camera image; the test is a
        // plain string prefix.
        File cameraFolder = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DCIM), "Camera");
        String cameraFolderPath = cameraFolder.getPath();
        
        String[] columns = new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns,
                null,
                null, "date_modified desc");

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long id = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID));
                    String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

                    if (path != null) {
                        // With no dot, lastIndexOf returns -1, so the whole lowercased path
                        // becomes the extension and the row is skipped unless it matches an
                        // extension on the list.
                        String extension = path.substring(path.lastIndexOf(".") + 1, path.length()).toLowerCase();
                        if (extension.equals("jpg") || extension.equals("gif") || extension.equals("png")
                                || extension.equals("jpeg") || extension.equals("bmp") || extension.equals("webp")) {

                            File image = new File(path);
                            // MediaStore rows can name files that no longer exist; those rows are
                            // dropped.
                            if (image.exists()) {
                                String dateStr = TimeFormatUtils.formatDate(image.lastModified());

                                ImageItem item = new ImageItem();
                                item.mediaId = id;
                                item.size = image.length();
                                item.name = image.getName();
                                item.path = path;
                                item.folder = image.getParent();
                                item.lastModified = image.lastModified();
                                // 存储日期标签
                                item.dateLabel = dateStr;

                                if (path.startsWith(cameraFolderPath)) {
                                    images.add(item);

                                    // The first image of a date becomes that group's holder with
                                    // count 1; later images only increase the holder's count.
                                    if (!dateGroups.containsKey(dateStr)) {
                                        item.count = 1;
                                        dateGroups.put(dateStr, item);
                                    } else {
                                        ((ImageItem) dateGroups.get(dateStr)).count++;
                                    }

                                } else {
                                    imagesOther.add(item);
                                }

                            }
                        }
                    }

                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Only the other list uses the saved sort type; the camera list keeps cursor order so its
        // date groups stay together.
        FileItem.sort(imagesOther, this.settings.getPicsSortType());

        this.cameraImages = images;
        this.otherImages = imagesOther;
        this.dateGroups = dateGroups;
    }

    // 统计已选中图片数量。
    private int countSelected() {
        int num = 0;

        for (int i = 0; i < this.cameraImages.size(); i++) {
            if (((ImageItem) this.cameraImages.get(i)).selected) {
                num++;
            }
        }

        for (int i = 0; i < this.otherImages.size(); i++) {
            if (((ImageItem) this.otherImages.get(i)).selected) {
                num++;
            }
        }

        return num;
    }

    // 根据缩略图 image_id 查询缩略图路径。
    private String queryThumbnailPath(long imageId) {
        // Looks up the MediaStore thumbnail row for one image id and returns its file path.
        // Returns null when the query fails, no row exists, or the file is missing.
        String[] columns = new String[]{MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID,
                MediaStore.Images.Media.DATA};
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, columns,
                MediaStore.Images.Thumbnails.IMAGE_ID + "=" + imageId, null, null);
        if (cursor == null) return null;

        String thumbnailPath = null;
        if (cursor.moveToFirst()) {
            String path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
            if (new File(path).exists())
                thumbnailPath = path;
        }
        cursor.close();

        return thumbnailPath;
    }

    /**
     * Skips the work until the view exists, then rebuilds both adapters over the newly loaded
     * lists and refreshes the tab labels with their sizes.
     */
    private void updateCounts() {
        if (cameraGrid != null) {
            setupAdapters();
            // 设置视图显示分类文字
            cameraCountText.setText(getString(R.string.camera_dir) + " (" + cameraImages.size() + ")");
            otherCountText.setText(getString(R.string.other_dir) + " (" + otherImages.size() + ")");
        }
    }

    private void setupRecyclerViews() {
        // Each grid gets its own GridLayoutManager because a RecyclerView cannot share a layout
        // manager with another view.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        cameraGrid.setLayoutManager(layoutManager);
        cameraGrid.setHasFixedSize(true);
        cameraGrid.addItemDecoration(new GridSpacingDecoration(3, 10));

        layoutManager = new GridLayoutManager(getActivity(), 3);
        otherGrid.setLayoutManager(layoutManager);
        otherGrid.setHasFixedSize(true);
        otherGrid.addItemDecoration(new GridSpacingDecoration(3, 10));
    }

    private void onCameraTabClicked(View view) {
        switchTab(view);
    }

    private void onOtherTabClicked(View view) {
        switchTab(view);
    }

    private void onShareClicked(View view) {
        shareSelected();
    }

    private void onClearClicked(View view) {
        clearSelection();
    }

    /**
     * Changes flags on both tabs but refreshes no view; callers must notify the adapters.
     */
    private void setAllSelected(boolean selected) {
        for (int i = 0; i < this.cameraImages.size(); i++) {
            ((ImageItem) this.cameraImages.get(i)).selected = selected;
        }

        for (int i = 0; i < this.otherImages.size(); i++) {
            ((ImageItem) this.otherImages.get(i)).selected = selected;
        }
    }

    // 全选或全不选
    private void selectAll(boolean selected) {
        // Unlike setAllSelected, this changes only the visible tab's list, so selections on the
        // other tab stay as they were.
        if (this.tabIndex == 0) {
            for (int i = 0; i < this.cameraImages.size(); i++) {
                ((ImageItem) this.cameraImages.get(i)).selected = selected;
            }

            cameraAdapter.notifyDataSetChanged();
            updateSelectButton();
        } else {
            for (int i = 0; i < this.otherImages.size(); i++) {
                ((ImageItem) this.otherImages.get(i)).selected = selected;
            }

            otherAdapter.notifyDataSetChanged();
            updateSelectButton();
        }
    }

    /**
     * Builds one header per date group, placed at the running total of camera items before it. For
     * example, groups of 3 and 2 images give headers at 0 and 3. It then creates new adapters for
     * both grids.
     */
    private void setupAdapters() {
        String title;
        List sectionHeader = new ArrayList();

        List entries = new ArrayList(this.dateGroups.entrySet());
        
        int position = 0;
        
        for (int i = 0; i < entries.size(); i++) {
            // Header text is the relative time of the group's first image plus the group size, for
            // example a label followed by " (3)".
            title = TimeFormatUtils.formatRelativeTime(context, ((ImageItem) ((java.util.Map.Entry) entries.get(i)).getValue()).lastModified) 
            		+ " (" + ((ImageItem) ((java.util.Map.Entry) entries.get(i)).getValue()).count + ")";
            sectionHeader.add(new SectionHeaderAdapter.SectionHeader(position, title));
            position += ((ImageItem) ((java.util.Map.Entry) entries.get(i)).getValue()).count;
        }

        this.cameraAdapter = new SectionHeaderAdapter(getActivity(), R.layout.pinned_header_view,
                R.id.title, this.cameraGrid, new ImageAdapter(this.cameraImages));
        SectionHeaderAdapter.SectionHeader[] arraySectionHeader = new SectionHeaderAdapter.SectionHeader[sectionHeader.size()];
        cameraAdapter.setHeaders((SectionHeaderAdapter.SectionHeader[]) sectionHeader.toArray(arraySectionHeader));
        this.cameraGrid.setAdapter(this.cameraAdapter);
        this.cameraGrid.setOnHeaderUpdateListener(new DateHeaderProvider(context));

        // A new adapter is made each time, so a sort applied afterwards must notify this instance,
        // which onOptionsItemSelected does.
        otherAdapter = new ImageAdapter(this.otherImages);
        this.otherGrid.setAdapter(otherAdapter);
    }

    /**
     * Counts selections across both tabs. The bottom bar shows when at least one is selected, and
     * the share button shows the count, e.g. the share label followed by "(2)".
     */
    private void updateSelectButton() {
        int count = countSelected();

        if (count > 0) {
            bottomBar.setVisibility(View.VISIBLE);
            confirmButton.setText(getString(R.string.share) + "(" + count + ")");
        } else {
            bottomBar.setVisibility(View.GONE);
            confirmButton.setText(R.string.share);
        }
    }

    // 清除已选中项。
    public void clearSelection() {
        // Clears every item on both tabs, refreshes any adapters that exist, hides the bar, and
        // resets the select-all menu item to unchecked.
        this.setAllSelected(false);

        if (cameraAdapter != null) {
            cameraAdapter.notifyDataSetChanged();
        }

        if (otherAdapter != null) {
            otherAdapter.notifyDataSetChanged();
        }

        bottomBar.setVisibility(View.GONE);

        if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select_all) != null) {
            optionsMenu.findItem(R.id.menu_select_all).setChecked(false);
            optionsMenu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_select_all);
        }
    }

    // 分享选中的图片。
    public void shareSelected() {
        // With nothing selected, nothing is shared.
        if (countSelected() < 1) {
            return;
        }

        ArrayList contentUris = new ArrayList();
        // contentUris holds FileProvider content URIs and fileUris plain file URIs. Both are filled
        // in the same order, so index i in each names the same image.
        ArrayList fileUris = new ArrayList();
        
        // Camera images are added before other images, so the URI order follows the two list
        // orders.
        for (int i = 0; i < this.cameraImages.size(); i++) {
            if (((ImageItem) this.cameraImages.get(i)).selected) {
                fileUris.add(Uri.fromFile(new File(((ImageItem) this.cameraImages.get(i)).path)));
                contentUris.add(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider",
                        new File(((ImageItem) this.cameraImages.get(i)).path)));
            }
        }
        for (int i = 0; i < this.otherImages.size(); i++) {
            if (((ImageItem) this.otherImages.get(i)).selected) {
                fileUris.add(Uri.fromFile(new File(((ImageItem) this.otherImages.get(i)).path)));
                contentUris.add(
                        FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(((ImageItem) this.otherImages.get(i)).path)));
            }
        }

        shareItems(contentUris, fileUris, "image/*");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        this.context = getContext();
        this.settings = AppSettings.getInstance(this.context);

        // The placeholder bitmap comes from a bitmap resource; the cast assumes default_pic
        // decodes to a BitmapDrawable.
        Bitmap defaultBitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.default_pic)).getBitmap();
        setPlaceholder(defaultBitmap);
    }

    // 选项菜单
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clearing first stops items from being added twice when the menu is created again; the
        // menu is kept so select-all can be reset later.
        menu.clear();
        menuInflater.inflate(R.menu.image_picker_options, menu);
        optionsMenu = menu;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        View view = layoutInflater.inflate(R.layout.image_picker, viewGroup, false);

        cameraGrid = view.findViewById(R.id.cameraGrid);
        otherGrid = view.findViewById(R.id.otherGrid);

        cameraTab = view.findViewById(R.id.cameraTab);
        cameraTab.setOnClickListener((View v) -> onCameraTabClicked(v));

        otherTab = view.findViewById(R.id.otherTab);
        otherTab.setOnClickListener((View v) -> onOtherTabClicked(v));

        otherCountText = view.findViewById(R.id.otherCountText);
        cameraCountText = view.findViewById(R.id.cameraCountText);

        confirmButton = view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener((View v) -> onShareClicked(v));

        clearButton = view.findViewById(R.id.clearButton);
        clearButton.setOnClickListener((View v) -> onClearClicked(v));

        bottomBar = view.findViewById(R.id.bottomBar);

        return view;
    }

    // 选项菜单点击事件监听。
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.menu_sort:
                // The sort dialog preselects the saved sort type. Choosing one re-sorts only the
                // other list, refreshes it, closes the dialog and saves the choice.
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.sort_by)
                        .setSingleChoiceItems(R.array.media_sort_types, this.settings.getPicsSortType(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int index) {
                                FileItem.sort(otherImages, index);
                                otherAdapter.notifyDataSetChanged();
                                dialog.dismiss();
                                settings.setPicsSortType(index);
                            }
                        }).show();
                break;

            case R.id.menu_select_all:
                // The checked state is read before it is flipped: an unchecked item selects all on
                // the current tab, and a checked one clears that tab.
                boolean selected = item.isChecked();
                selectAll(!selected);
                item.setChecked(!selected);
                if (selected) {
                    item.setIcon(R.drawable.ic_select_all);
                } else {
                    item.setIcon(R.drawable.ic_select_all_checked);
                }
                break;
        }

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen drops every selection.
        clearSelection();
    }

    // 加载图片
    public void loadImagesAsync() {
        if (this.loading)
            return;

        // The flag is set inside the new thread, not before start, and is cleared in the posted
        // update only after the adapters are rebuilt.
        Thread thread = new Thread() {
            @Override
            public void run() {
                loading = true;
                loadImages();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may be detached by the time the post runs; then the UI
                        // update is skipped but the flag is still cleared.
                        if (getActivity() != null) {
                            updateCounts();
                        }
                        loading = false;
                    }
                });
            }
        };
        thread.start();
    }

    @Override
    public boolean isAdEligible() {
        // When images are selected, this clears them and returns true; otherwise it returns false
        // and changes nothing.
        if (bottomBar != null
                && bottomBar.getVisibility() == View.VISIBLE) {
            clearSelection();
            return true;
        }

        return false;
    }

    // 视图创建后初始化列表并开始加载图片。
    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        // Adapters are created over the current, possibly empty, lists before loading starts, so
        // both grids have an adapter before the first load finishes.
        setupRecyclerViews();

        this.cameraTab.setSelected(true);
        this.otherTab.setSelected(false);

        setupAdapters();

        loadImagesAsync();
    }

    // 加载图片资源
    @Override
    public Drawable loadDrawable(String path) {
        Drawable drawable = null;
        Bitmap bitmap = null;

        try {
            // Any failure, including a path missing from both lists, is caught; then no bitmap is
            // made and null is returned.
            ImageItem item = findItemByPath(path);
            long id = item.mediaId;
            // A found thumbnail path is cached on the item; when none is found it stays null, so
            // the query runs again on the next load.
            if (item.thumbnailPath == null) {
                item.thumbnailPath = queryThumbnailPath(id);
            }

            // Both branches decode to fit 256 by 256. The thumbnail is rotated by the EXIF
            // rotation read from the original file, not from the thumbnail.
            if (item.thumbnailPath != null) {
                bitmap = MediaUtils.decodeScaledRotatedBitmap(item.thumbnailPath, 256, 256, MediaUtils.getExifRotation(path));
            } else {
                bitmap = MediaUtils.decodeScaledBitmap(path, 256, 256);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // No drawable is created once the fragment's destroyed flag is set.
        if (bitmap != null && !destroyed) {
            drawable = new BitmapDrawable(getResources(), bitmap);
        }

        return drawable;
    }

    /**
     * A view whose id matches neither tab leaves the index and visibility as they were; the
     * select-all item is reset only when the tab actually changes.
     */
    protected void switchTab(View tab) {
        int oldTabIndex = tabIndex;

        int tabId = tab.getId();
        if (tabId == R.id.cameraTab) {
            this.tabIndex = 0;
            cameraGrid.setVisibility(View.VISIBLE);
            otherGrid.setVisibility(View.GONE);

            cameraTab.setSelected(true);
            otherTab.setSelected(false);
        } else if (tabId == R.id.otherTab) {
            this.tabIndex = 1;
            cameraGrid.setVisibility(View.GONE);
            otherGrid.setVisibility(View.VISIBLE);

            cameraTab.setSelected(false);
            otherTab.setSelected(true);
        }

        // 切换tab时重置全选菜单项
        if (oldTabIndex != tabIndex) {
            if (optionsMenu != null && optionsMenu.findItem(R.id.menu_select_all) != null) {
                optionsMenu.findItem(R.id.menu_select_all).setChecked(false);
                optionsMenu.findItem(R.id.menu_select_all).setIcon(R.drawable.ic_select_all);
            }
        }
    }
}
