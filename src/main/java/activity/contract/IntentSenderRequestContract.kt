/*
 * Launches an IntentSender through the activity result API and returns the raw result code and
 * data intent without parsing them.
 */
package activity.contract

import android.content.Context
import android.content.Intent
import androidx.activity.result.ActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract

class IntentSenderRequestContract : ActivityResultContract<IntentSenderRequest, ActivityResult>() {

    /**
     * {@inheritDoc}
     *
     * @param context
     * @param input   an {@link IntentSenderRequest} that contains all the
     * parameters of the {@link IntentSender} to launch
     */
    override fun createIntent(
        context: Context,
        input: IntentSenderRequest
    ): Intent = createIntentSenderIntent(context, input)

    /**
     * The request travels as a Parcelable extra under the key that androidx's ComponentActivity
     * registry looks for with this action. The registry then starts the IntentSender for a result
     * instead of resolving this Intent as an activity.
     */
    fun createIntentSenderIntent(
        context: Context,
        input: IntentSenderRequest
    ): Intent = Intent("androidx.activity.result.contract.action.INTENT_SENDER_REQUEST")
        .putExtra("androidx.activity.result.contract.extra.INTENT_SENDER_REQUEST", input)

    /**
     * {@inheritDoc}
     *
     * @param resultCode the result code
     * @param intent     the intent containing the extra with the activity result
     * @return an {@link ActivityResult} with the resultCode and intent data
     */
    override fun parseResult(
        resultCode: Int,
        intent: Intent?
    ): ActivityResult = ActivityResult(resultCode, intent)

    companion object
}
