package platform;

import android.os.Bundle;

/** The handler of a sticky-broadcast result; whoever registers the receiver hands it in. */
public abstract class BootCompleteResultReceiver {

    public final int requestCode;
    public final Bundle options;

    protected BootCompleteResultReceiver(int requestCode, Bundle options) {
        this.requestCode = requestCode;
        this.options = options;
    }

    public abstract void onHandleIntent(Bundle result);
}
