/*
 * Builds an explicit Intent for a chooser activity, MyShareChooserActivity unless another class is
 * given, carrying the share intent under the extra key shareIntent.
 */
package share;

import android.content.Context;
import android.content.Intent;

import com.lanlera.shareapps.shareactivity.MyShareChooserActivity;

public class ShareIntentBuilder {

	private final Intent intent;

	public ShareIntentBuilder(Context context) {
		this(context, MyShareChooserActivity.class);
	}

	public ShareIntentBuilder(Context context, Class activityClass) {
		intent = new Intent(context, activityClass);
	}

	public ShareIntentBuilder withShareIntent(Intent shareIntent) {
		intent.putExtra("shareIntent", shareIntent);
		return this;
	}

	/**
	 * Returns the same Intent each time, not a copy.
	 */
	public Intent build() {
		return intent;
	}
}
