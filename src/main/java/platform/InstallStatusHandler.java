package platform;

import android.content.Context;

import channelresult.MethodResult;

/** What the install-status receiver needs: where to start the confirmation, and the waiting call. */
public final class InstallStatusHandler {

    public final Context context;
    public final boolean startConfirmation;
    // The waiting call, set by whoever starts an install; null when none waits.
    public MethodResult result;

    public InstallStatusHandler(Context context, boolean startConfirmation) {
        this.context = context;
        this.startConfirmation = startConfirmation;
    }
}
