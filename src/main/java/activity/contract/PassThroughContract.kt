/*
 * Launches a caller-built Intent unchanged and returns the result code and data intent, unparsed,
 * wrapped in an ActivityResult.
 */
package activity.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContract

class PassThroughContract : ActivityResultContract<Intent, ActivityResult>() {
    override fun createIntent(context: Context, input: Intent): Intent =
        passThroughIntent(context, input)

    /**
     * context is ignored; the same Intent object is handed to the launcher.
     */
    fun passThroughIntent(
        context: Context,
        input: Intent
    ): Intent = input

    override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult =
        ActivityResult(resultCode, intent)

    companion object
}
