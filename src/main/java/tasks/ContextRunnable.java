/*
 * Runs connectivity work that needs a context, chosen by kind. The two kinds chain: kind 2 wraps
 * its target in a receiver for connectivity broadcasts, and kind 3 expects that receiver as its
 * target and reaches the StateNotifier inside it. Any other kind does nothing.
 */
package tasks;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import prinetec.kiosk.bridge.KioskBroadcastReceiver;
import prinetec.kiosk.bridge.StateNotifier;

/**
 * Background work that needs a context. Kind 2 registers the state notifier for connectivity
 * changes; kind 3 sets its state to the active network's type.
 */
public final class ContextRunnable implements Runnable {

    private final Object target;
    private final Context context;
    private final int kind;

    public ContextRunnable(Object target, Context context, int kind) {
        this.target = target;
        this.context = context;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 2:
                context.getApplicationContext().registerReceiver(
                        new KioskBroadcastReceiver(0, target), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
                return;
            case 3:
                // Both casts throw ClassCastException unless the target is a receiver whose target
                // is a StateNotifier.
                StateNotifier stateNotifier = (StateNotifier) ((KioskBroadcastReceiver) target).target;
                ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
                NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                // No active network becomes -1, which the tests expect too; otherwise the
                // network's ConnectivityManager type is used, such as TYPE_WIFI.
                stateNotifier.setState(activeNetwork == null ? -1 : activeNetwork.getType());
                return;
        }
    }
}
