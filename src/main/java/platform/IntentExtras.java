package platform;

import android.content.Intent;

/** Intent extras read the API 33 way. */
public final class IntentExtras {

    private IntentExtras() {}

    public static Intent getParcelableIntentExtra(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
