/*
 * Asks for a batch of runtime permissions and reports, per name, whether each was granted. Before
 * launching, getSynchronousResult checks current grants so that an already satisfied request
 * returns at once. Otherwise createIntent builds the request intent and parseResult reads the
 * grant arrays back from the result.
 */
package activity.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.ContextCompat

class RequestPermissionsContract : ActivityResultContract<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>() {

    override fun createIntent(context: Context, input: Array<String>): Intent =
        createPermissionsIntent(context, input)

    fun createPermissionsIntent(
        context: Context,
        input: Array<String>,
    ): Intent = buildPermissionsIntent(input)

    override fun getSynchronousResult(
        context: Context,
        input: Array<String>
    ): SynchronousResult<Map<String, @JvmSuppressWildcards Boolean>>? =
        checkPermissionsSync(context, input)

    fun checkPermissionsSync(
        context: Context,
        input: Array<String>,
    ): SynchronousResult<Map<String, @JvmSuppressWildcards Boolean>>? {

        // Short-circuit if we have no permission names in the request
        if (input.isEmpty()) {
            // An empty request succeeds immediately with an empty map instead of launching
            // anything.
            return SynchronousResult(emptyMap())
        }

        // Verify all needed permissions are already available
        for (permission in input) {
            // If the permission isn't granted...
            if (ContextCompat.checkSelfPermission(context, permission)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // ... we cannot short-circuit, launch the request
                return null
            }
        }

        // All permissions are already granted, short-circuit to success
        val grantState = input.associateWith { true }
        // Every name maps to true here; for example [CAMERA, RECORD_AUDIO] gives both as true, and
        // a duplicated name appears only once.
        return SynchronousResult(grantState)
    }

    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): Map<String, @JvmSuppressWildcards Boolean> {
        // A cancelled or failed request yields an empty map, as does a result intent lacking
        // either array, so these look the same as an empty request.
        if (resultCode != Activity.RESULT_OK) {
            return emptyMap()
        }

        if (intent == null) {
            return emptyMap()
        }
        val permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS")
        val grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS")

        if (grantResults == null || permissions == null) {
            return emptyMap()
        }

        val size = grantResults.size

        val result = ArrayList<Boolean>(size)
        for (index in 0 until size) {
            result.add(grantResults[index] == PackageManager.PERMISSION_GRANTED)
        }

        // zip stops at the shorter array, so three names with two results give two entries; if a
        // name repeats, toMap keeps its last grant value.
        return permissions.toList().zip(result).toMap()
    }

    companion object {
        fun buildPermissionsIntent(input: Array<String>): Intent {
            // The action and permissions extra are the keys androidx's ComponentActivity result
            // registry checks for, routing the launch to the platform permission request rather
            // than starting an activity.
            return Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS")
                .putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input)
        }
    }
}
