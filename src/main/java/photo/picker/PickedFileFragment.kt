/*
 * Lets the user pick images or, when isVideo is set, videos, keeps each picked uri once in
 * pickedFiles, and shows them in a three-column grid that ends in a tile which reopens the picker.
 * Tapping a tile toggles its selection; share sends the selected uris, while clear and canShare
 * only deselect, so entries are never removed. The adapter reads pickedFiles, and the click
 * handlers and handleUris write it; each write ends in updateVisibility, which rebinds the grid
 * and recounts selections for the bottom bar. View fields stay null until onViewCreated, and the
 * ?. calls skip them until then.
 */
package photo.picker

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.util.Size
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import java.lang.ref.WeakReference
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.core.AppState
import com.lanlera.shareapps.BaseImageLoadingFragment
import com.lanlera.shareapps.BaseShareFragment
import com.lanlera.shareapps.R

/**
 * Fragment for media selection and sharing.
 *
 * Manages picking multiple media items (images/videos), displays them as a grid of thumbnails,
 * and allows the user to select and share multiple items.
 *
 * Extends [BaseImageLoadingFragment] for image loading capabilities.
 *
 * @param isVideo true for video mode, false for image-only mode. It is kept in the arguments, which
 * the system hands back when it re-creates the fragment through the no-argument constructor.
 */
class PickedFileFragment(isVideo: Boolean = false) : BaseImageLoadingFragment() {

    init {
        arguments = Bundle().apply { putBoolean("isVideo", isVideo) }
    }

    private val isVideo: Boolean get() = requireArguments().getBoolean("isVideo")

    private var recyclerView: RecyclerView? = null
    private var emptyView: View? = null
    /**
     * Entries keep pick order and hold at most one per uri, since handleUris reselects an existing
     * uri instead of adding it again.
     */
    private var pickedFiles: MutableList<PickedFile> = ArrayList()
    private var adapter: ThumbnailAdapter? = null
    private var shareButton: Button? = null
    private var clearButton: Button? = null
    private var bottomBar: LinearLayout? = null

    /**
     * Equality and hashCode cover both the uri and the mutable selected flag, so toggling an entry
     * changes its hash, and two entries for one uri differ once their flags do; handleUris
     * therefore matches by uri alone.
     */
    class PickedFile(
        val uri: Uri,
        var selected: Boolean
    ) {
        override fun hashCode(): Int {
            var result = uri.hashCode()
            result = 31 * result + selected.hashCode()
            return result
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is PickedFile) return false
            if (uri != other.uri) return false
            return selected == other.selected
        }

        override fun toString(): String = "PickedFile(uri=$uri, isSelected=$selected)"
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * activity-result registration requires; every uri list it delivers goes straight to
     * handleUris.
     */
    private val pickLauncher = registerForActivityResult(PickMultipleVisualMedia()) { uris ->
        handleUris(uris)
    }

    /**
     * Positions 0 until pickedFiles.size show picked files, and position pickedFiles.size shows
     * the tile that reopens the picker.
     */
    inner class ThumbnailAdapter :
        RecyclerView.Adapter<ThumbnailAdapter.ThumbnailViewHolder>() {

        inner class ThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById<ImageView>(R.id.thumbnail)!!
            val checkIcon: ImageView = itemView.findViewById<ImageView>(R.id.check_icon)!!

            // lazy-created overlay once per item view
            private var overlayView: View? = null
            val overlay: View
                get() {
                    if (overlayView == null) {
                        val playIcon = ImageView(itemView.context)
                        playIcon.setImageResource(R.drawable.play_sign_24)
                        playIcon.scaleType = ImageView.ScaleType.CENTER_INSIDE
                        // The cast requires the item layout's root to be a ViewGroup, and the
                        // centre gravity only takes effect when that root is a FrameLayout.
                        val layoutParams = FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.CENTER
                        )
                        (itemView as ViewGroup).addView(playIcon, layoutParams)
                        overlayView = playIcon
                    }
                    return overlayView!!
                }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ThumbnailViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_thumbnail, parent, false)

            // Tiles are square and sized from the parent's measured width: a 1080 px parent gives
            // (1080 - 40) / 3 = 346 px per side, which matches the three grid columns.
            val screenWidth = parent.measuredWidth
            val horizontalMargin = 40
            val imageHeight = (screenWidth - horizontalMargin) / 3
            val params = ViewGroup.LayoutParams(imageHeight, imageHeight)
            view.layoutParams = params
            return ThumbnailViewHolder(view)
        }

        override fun onBindViewHolder(
            holder: ThumbnailViewHolder,
            position: Int
        ) {
            val size = pickedFiles.size
            if (position == size) {
                // Last position: the tile that opens the picker
                holder.imageView.setImageResource(R.drawable.photo_25)
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                // Holders are recycled, so a view that last showed a file must have its check mark
                // and play overlay hidden here.
                holder.checkIcon.visibility = View.GONE
                holder.overlay.visibility = View.GONE
                holder.itemView.setOnClickListener { view -> onEmptyViewClick(view) }
            } else {
                val item = pickedFiles[position]
                val uri = item.uri.toString()
                holder.imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // Visibility is set in both directions on every bind because a reused holder may
                // still show the previous item's state.
                holder.checkIcon.visibility = if (item.selected) View.VISIBLE else View.GONE
                holder.checkIcon.setImageResource(R.drawable.checked_circle_outline_36)
                holder.overlay.visibility = if (isVideo) View.VISIBLE else View.GONE
                val bitmap = memoryCache.get(uri) as Bitmap?
                if (bitmap != null) {
                    // The bitmap is still in the memory cache — use it directly.
                    holder.imageView.setImageBitmap(bitmap)
                } else {
                    // Fall back to a weakly referenced bitmap removed from the memory cache.
                    val ref = removedBitmaps[uri] as WeakReference<Bitmap>?
                    val recycledButValidBitmap = ref?.get()
                    // A recycled bitmap can no longer be drawn, so it falls through to loadImage
                    // just as a cleared reference does.
                    if (recycledButValidBitmap != null && !recycledButValidBitmap.isRecycled) {
                        holder.imageView.setImageBitmap(recycledButValidBitmap)
                    } else {
                        // Not in any cache — let BaseImageLoadingFragment load it.
                        loadImage(uri, holder.imageView)
                    }
                }
                // The listener captures the PickedFile object itself, so the toggle reaches the
                // right entry even if positions shift later.
                holder.itemView.setOnClickListener { view -> onItemClick(item, view) }
            }
        }

        /**
         * With no files the picker tile is left out too, so the grid is empty and hidden; three
         * files give four positions.
         */
        override fun getItemCount(): Int = if (pickedFiles.isEmpty()) 0 else pickedFiles.size + 1

        private fun onEmptyViewClick(view: View) {
            pickMedia()
        }

        private fun onItemClick(
            item: PickedFile,
            view: View
        ) {
            // Flipping the flag alone changes nothing on screen; updateVisibility rebinds every
            // tile and refreshes the share count.
            item.selected = !item.selected
            updateVisibility()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Placeholder bitmap for the base fragment's image loading
        val placeholderId = if (isVideo) R.drawable.placeholder_vector else R.drawable.placeholder_2
        val drawable = ResourcesCompat.getDrawable(
            resources, placeholderId, null
        )
        // Only a BitmapDrawable yields a bitmap; any other drawable type leaves placeholder
        // unchanged.
        if (drawable is BitmapDrawable) {
            placeholderBitmap = drawable.bitmap
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_picked_files, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        emptyView = view.findViewById(R.id.empty_view)
        recyclerView = view.findViewById<RecyclerView>(R.id.recycler)
        val pickButton = view.findViewById<Button>(R.id.pick)!!
        if (isVideo) {
            pickButton.text = getString(R.string.pick_videoinfo)
        } else {
            pickButton.text = getString(R.string.pick_photoinfo)
        }
        val multiPickButton: View = view.findViewById<View>(R.id.pickmulti)!!
        multiPickButton.visibility = View.GONE
        pickButton.setOnClickListener { this.onPickClick(it) }
        recyclerView?.setLayoutManager(GridLayoutManager(context, 3))
        adapter = ThumbnailAdapter()
        recyclerView?.setAdapter(adapter)
        shareButton = view.findViewById(R.id.share)
        shareButton?.setOnClickListener { this.onShareClick(it) }
        clearButton = view.findViewById(R.id.clear)
        clearButton?.setOnClickListener { this.onClearClick(it) }
        bottomBar = view.findViewById(R.id.bottom_bar)
        // pickedFiles lives on the fragment, so when the view is recreated this call shows the
        // earlier picks and their selection again.
        updateVisibility()
    }

    override fun canShare(): Boolean {
        val bar = bottomBar
        // A visible bottom bar means at least one file is selected; in that case every selection
        // is cleared and true is returned, otherwise false is returned and nothing changes.
        if (bar != null && bar.visibility == View.VISIBLE) {
            deselectAll()
            return true
        }
        return false
    }

    override fun loadBitmap(data: String) : Drawable? {
        val uri = Uri.parse(data)
        var thumb: Bitmap? = null
        try {
            // From API 29 the content resolver returns a thumbnail near 256 by 256; older versions
            // decode the full stream instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                thumb = context?.contentResolver?.loadThumbnail(uri, Size(256, 256), null)
            } else {
                val inputStream = context?.contentResolver?.openInputStream(uri)
                thumb = BitmapFactory.decodeStream(inputStream)
                inputStream?.close()
            }
        } catch (e: Exception) {
            Log.e("PicAlbumFragmentT", "Error loading thumbnail for $uri", e)
        }
        // Any exception from either path is logged and leaves thumb null, so the caller receives
        // null instead of a drawable.
        return if (thumb != null) {
            BitmapDrawable(resources, thumb)
        } else {
            null
        }
    }

    private fun pickMedia() {
        // The video or image variant is chosen by isVideo; the uris the picker returns arrive in
        // handleUris through the launcher's callback.
        pickLauncher.launch(
            PickVisualMediaRequest(
                if (isVideo) PickVisualMedia.VideoOnly else PickVisualMedia.ImageOnly
            )
        )
    }

    private fun deselectAll() {
        for (file in pickedFiles) {
            file.selected = false
        }
        updateVisibility()
    }

    private fun shareSelected() {
        val uris = pickedFiles.filter { it.selected }.map { it.uri }
        if (uris.isNotEmpty()) {
                val contentUris = ArrayList(uris)
                BaseShareFragment.shareContent(
                    context,
                    contentUris,
                    contentUris,
                    if (isVideo) "video/*" else "image/*"
                )
            
        }
    }

    private fun onPickClick(@Suppress("UNUSED_PARAMETER") view: View) {
        pickMedia()
    }

    private fun onShareClick(@Suppress("UNUSED_PARAMETER") view: View) {
        shareSelected()
    }

    private fun onClearClick(@Suppress("UNUSED_PARAMETER") view: View) {
        deselectAll()
    }

    private fun handleUris(uris: List<Uri>) {
        for (uri in uris) {
            context?.grantUriPermission(context?.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // A persistable grant can fail when the provider offers none; debuggable builds
            // rethrow, and other builds ignore the failure and still add the uri.
            try {
                context?.contentResolver?.takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (e: Exception) {
                if (AppState.isDebuggable) throw e
            }
            var found: PickedFile? = null
            for (file in pickedFiles) {
                if (file.uri == uri) {
                    found = file
                    break
                }
            }
            // Re-picking a known uri reselects it instead of duplicating it: with [A unselected]
            // and a pick of [A, B], the list becomes [A selected, B selected].
            if (found != null) {
                found.selected = true
            } else {
                pickedFiles.add(PickedFile(uri, true))
            }
        }
        updateVisibility()
    }

    private fun updateSelectionCount() {
        var checked = 0
        for (file in pickedFiles) {
            if (file.selected) {
                checked++
            }
        }
        // With three files selected the bar shows and the button reads the share label followed by
        // (3); with none the bar hides and the plain label returns.
        if (checked > 0) {
            bottomBar?.visibility = View.VISIBLE
            shareButton?.text = getString(R.string.share) + "(" + checked + ")"
        } else {
            bottomBar?.visibility = View.GONE
            shareButton?.setText(R.string.share)
        }
    }

    private fun updateVisibility() {
        val isEmpty = pickedFiles.isEmpty()
        recyclerView?.visibility = if (!isEmpty) View.VISIBLE else View.GONE
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        // notifyDataSetChanged rebinds every tile, which is what makes toggles and new picks
        // visible; the selection count is refreshed after it.
        adapter?.notifyDataSetChanged()
        updateSelectionCount()
    }
}
