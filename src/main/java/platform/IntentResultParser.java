/*
 * Merges a broadcast into one request's result: a copy of the options, then the intent's extras,
 * then its action and request code.
 */
package platform;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/** Turns one broadcast into the result of one request. */
public final class IntentResultParser {

    private IntentResultParser() {}

    public static Bundle parse(Context context, Intent intent, int requestCode, Bundle options) {
        Bundle result = options == null ? new Bundle() : new Bundle(options);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Extras overwrite options with the same key, and "action" and "requestCode" overwrite
            // both.
            result.putAll(extras);
        }
        result.putString("action", intent.getAction());
        result.putInt("requestCode", requestCode);
        return result;
    }
}
