/*
 * Gathers the URIs an Intent carries, from its data field and from each clip item, into one list
 * for subclasses of this abstract contract.
 */
package activity.contract

import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

abstract class ContentUriListContract : ActivityResultContract<Intent, List<Uri>>() {
    companion object {
        fun getUrisFromIntent(intent: Intent): List<Uri> {
            // A linked set keeps first-seen order and drops a URI given both as data and as a clip
            // item.
            val uris = mutableSetOf<Uri>()

            val data = intent.data
            if (data != null) {
                uris.add(data)
            }

            val clipDataRead = intent.clipData?.let {
                for (index in 0 until it.itemCount) {
                    it.getItemAt(index).uri?.let(uris::add)
                }
            }

            return when {
                clipDataRead == null && uris.isEmpty() -> emptyList()
                else -> ArrayList(uris)
            }
        }
    }
}
