/*
 * Lets the user pick several images, or several videos, with the system photo picker and share
 * them together. Picked URIs are granted read access, added to an ordered set and counted on the
 * share button, while a selection bar shows whenever the set is not empty. The set is only emptied
 * by the clear button or by the ad-eligibility check. The mode comes from the arguments and
 * decides both the picker filter and the MIME type sent with the share.
 */
package app.imagepicker

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.activity.result.PickVisualMediaRequest
import app.core.AppGlobals
import androidx.activity.result.contract.ActivityResultContracts.PickMultipleVisualMedia
import androidx.activity.result.contract.ActivityResultContracts.PickVisualMedia
import com.lanlera.shareapps.R
import com.lanlera.shareapps.ShareFragment

class MediaPickFragment: ShareFragment {

    /**
     * Defaults to image mode; the mode cannot change afterwards. It is kept in the arguments, which
     * the system hands back when it re-creates the page through the no-argument constructor.
     */
    @JvmOverloads
    constructor(videoMode:Boolean = false) : super()
    {
        arguments = Bundle().apply { putBoolean("videoMode", videoMode) }
    }

    /**
     * requireArguments throws when no arguments are set; the constructor always sets them, so the
     * getter is safe to read at any point.
     */
    private val videoMode: Boolean get() = requireArguments().getBoolean("videoMode")
    private var shareButton: Button? = null
    private var clearButton: Button? = null
    private var selectionBar: LinearLayout? = null
    /**
     * A LinkedHashSet keeps pick order and ignores a URI picked twice, so the shown count is the
     * number of distinct items.
     */
    private val selectedUris: MutableSet<Uri> = LinkedHashSet()

    /**
     * Registering in a field initializer runs during construction, before the fragment starts,
     * which the Activity Result API requires.
     */
    private val pickerLauncher = registerForActivityResult(
        PickMultipleVisualMedia()
    ) { uris -> handlePickedUris(uris) }

    private fun handlePickedUris(uris: List<Uri>) {
        for (uri in uris) {
            // Without a context the grants are skipped, but the URI is still recorded below.
            if (context != null) {
                // [1] 既存の一時的な権限付与
                context?.grantUriPermission(context?.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

                // [2] 権限を永続化する
                try {
                    // The system throws here if the URI does not allow a persistable grant;
                    // release builds ignore this and keep the URI, debuggable builds rethrow.
                    context?.contentResolver?.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                } catch (e: Exception) {
                    // デバッグ時のみ例外をそのまま投げる
                    if (AppGlobals.isDebuggable()) {
                        throw e
                    }
                }
            }
            selectedUris.add(uri)
        }
        // Needs the views bound in onViewCreated; the !! calls throw if this runs before then.
        updateSelectionUi()
    }

    private fun updateSelectionUi() {
        val count: Int = selectedUris.size
        if (count > 0) {
            selectionBar!!.setVisibility(View.VISIBLE)
            // Example: two items selected, then three picked with one overlap, gives four, so the
            // label is the share string followed by "(4)".
            shareButton!!.setText(getString(R.string.share) + "(" + count + ")")
        } else {
            selectionBar!!.visibility = View.GONE
            shareButton!!.setText(R.string.share)
        }
    }

    private fun clearSelection() {
        selectedUris.clear()
        if (selectionBar != null ) selectionBar?.setVisibility(View.GONE)
    }

    private fun shareSelected() {
        if (selectedUris.isNotEmpty()) {
            val uris = ArrayList(selectedUris)
            // The set is copied into a list in pick order, and the MIME type follows the mode.
            shareFiles(context, uris, uris, if (videoMode) "video/*" else "image/*")
        }
    }

    // --- Lifecycle: onCreateView ---
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_media_pick, container, false)
    }

    // --- Lifecycle: onViewCreated (ビュー参照 + イベントリスナ) ---
    override fun onViewCreated(view:View, savedInstanceState: Bundle?) {
       super.onViewCreated(view, savedInstanceState);

        // 参照取り出し
        val pickButton: Button = view.findViewById(R.id.pickButton)!!
        // 文言切替
        if (videoMode) pickButton.text = getString(R.string.videos) else pickButton.text = getString(R.string.images)

        view.findViewById<View>(R.id.secondaryButton)!!.visibility = View.GONE

        // ピッカー起動
        pickButton.setOnClickListener{ onPickClicked(it) }

        // 共有・クリア
        shareButton = view.findViewById(R.id.shareButton)
        shareButton?.setOnClickListener{ onShareClicked(it) }
        clearButton = view.findViewById(R.id.clearButton)
        clearButton?.setOnClickListener{ onClearClicked(it) }
        selectionBar = view.findViewById(R.id.selectionBar)
    }

    private fun onPickClicked(view: View) {
        // The filter shows only images or only videos, matching the mode.
        val choice : PickVisualMedia.VisualMediaType = if(videoMode) PickVisualMedia.VideoOnly else PickVisualMedia.ImageOnly
        pickerLauncher.launch(PickVisualMediaRequest(choice))
    }

    private fun onShareClicked(view: View) {
        shareSelected()
    }

    private fun onClearClicked(view: View) {
        clearSelection()
    }

    override fun isAdEligible(): Boolean{
        // Returns true only while a selection is showing, and clears it first; before the view
        // exists it returns false.
        if(selectionBar !=null && selectionBar?.visibility == View.VISIBLE ) {
            clearSelection()
            return true
        }
        return false
    }
}
