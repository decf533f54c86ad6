/*
 * Acts as five different Android broadcast receivers in one class, picked by kind, with target
 * holding the object each branch casts and works on. Kind 0 queues a task on the StateNotifier's
 * executor. Kind 1 ignores sticky replays and passes the parsed intent to a
 * BootCompleteResultReceiver. Kind 2 forwards the action and intentData extra to
 * ForegroundService's static listener when the intent names this app's package. Kind 3 turns a
 * package installer status broadcast into a result map, and any other kind answers a pending USB
 * permission request; both reply through a stored MethodResult once and then set it to null.
 */
package prinetec.kiosk.bridge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

import com.pravera.flutter_foreground_task.service.ForegroundService;

import java.util.Map;

import channelresult.MethodResult;
import foreground.IntentDataListener;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import platform.BootCompleteResultReceiver;
import platform.InstallStatusHandler;
import platform.IntentExtras;
import platform.IntentResultParser;
import tasks.ContextRunnable;
import usbprinter.UsbPrinterPlugin;

/**
 * A target whose type does not match kind makes onReceive fail with ClassCastException.
 */
public final class KioskBroadcastReceiver extends BroadcastReceiver {

    // Selects which of the merged receivers this instance acts as.
    public final int kind;
    /**
     * Cast in onReceive to StateNotifier, BootCompleteResultReceiver, ForegroundService,
     * InstallStatusHandler or UsbPrinterPlugin, depending on kind.
     */
    public final Object target;

    public KioskBroadcastReceiver(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                StateNotifier stateNotifier = (StateNotifier)this.target;
                // onReceive returns right after queuing, and the task runs on the notifier's
                // executor.
                stateNotifier.executor.execute(new ContextRunnable(this, context, 3));
                return;
            case 1:
                // Sticky broadcasts replayed at registration are skipped, so only broadcasts sent
                // after registering are handled.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                BootCompleteResultReceiver bootCompleteResultReceiver = (BootCompleteResultReceiver)this.target;
                // The requestCode and options stored on the target are passed to the parser with
                // the intent.
                bootCompleteResultReceiver.onHandleIntent(
                        IntentResultParser.parse(context, intent, bootCompleteResultReceiver.requestCode, bootCompleteResultReceiver.options));
                return;
            case 2:
                // A null intent is ignored, and any exception while handling it is logged rather
                // than thrown out of onReceive.
                if (intent != null) {
                    try {
                        String intentPackage = intent.getPackage();
                        String packageName = ((ForegroundService)this.target).getPackageName();
                        // An intent that names no package, or another package, is logged and
                        // dropped.
                        if (!Intrinsics.areEqual(intentPackage, packageName)) {
                            Log.d("ForegroundService", "This intent has not sent from the current package. (" + intentPackage + " != " + packageName + ")");
                        } else {
                            String action = intent.getAction();
                            // Intents without an action are dropped; a missing intentData extra is
                            // passed on as null. The static listener is read once into a local, so
                            // the null check and the call see the same value.
                            if (action != null) {
                                String intentData = intent.getStringExtra("intentData");
                                IntentDataListener intentDataListener = ForegroundService.intentDataListener;
                                if (intentDataListener != null) {
                                    intentDataListener.onIntentData(intentData, action);
                                }
                            }
                        }
                    }catch (Exception exception) {
                        Log.e("ForegroundService", exception.getMessage(), exception);
                    }
                }
                return;
            case 3:
                // Only the app update install status action is handled; other actions leave the
                // stored result untouched.
                if (!Intrinsics.areEqual(intent.getAction(), "com.welloresto.prinetec_kiosk.APP_UPDATE_INSTALL_STATUS")) {
                    return;
                }
                InstallStatusHandler installStatusHandler = (InstallStatusHandler)this.target;
                Context appContext = installStatusHandler.context;
                // A missing status extra counts as STATUS_FAILURE and a missing session id as -1,
                // which the abandon branch below treats as no session.
                int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
                String statusMessage = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                int sessionId = intent.getIntExtra("android.content.pm.extra.SESSION_ID", -1);
                Log.i("DemoAppUpdate", "install: statut " + status + " pour la session " + sessionId + " (" + statusMessage + ")");
                Map result;
                switch (status) {
                    case PackageInstaller.STATUS_PENDING_USER_ACTION:
                        // Either launch the system confirmation screen or abandon the session.
                        if (installStatusHandler.startConfirmation) {
                            Intent confirmIntent;
                            // From Android 13 the extra is read through IntentExtras, and below
                            // that through the untyped getParcelableExtra.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                confirmIntent = IntentExtras.getParcelableIntentExtra(intent);
                            } else {
                                confirmIntent = intent.getParcelableExtra("android.intent.extra.INTENT");
                            }
                            if (confirmIntent != null) {
                                // The new-task flag lets startActivity work from a context that is
                                // not an activity.
                                confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                appContext.startActivity(confirmIntent);
                            }
                        } else if (sessionId != -1) {
                            try {
                                // Any failure while abandoning is swallowed, so the reply below is
                                // still sent.
                                appContext.getPackageManager().getPackageInstaller().abandonSession(sessionId);
                            } catch (Exception ignored) {}
                        }
                        // Both branches reply pendingUserAction, whether the confirmation screen
                        // was launched or the session abandoned.
                        result = MapsKt.mapOf(new Pair[]{new Pair("status", "pendingUserAction"), new Pair("message", statusMessage)});
                        break;
                    case PackageInstaller.STATUS_SUCCESS:
                        result = MapsKt.mapOf(new Pair[]{new Pair("status", "success"), new Pair("message", statusMessage)});
                        break;
                    default:
                        // Every other status is reported as failure, with the raw status under
                        // code.
                        result = MapsKt.mapOf(new Pair[]{new Pair("status", "failure"), new Pair("code", status), new Pair("message", statusMessage)});
                        break;
                }
                MethodResult installResult = installStatusHandler.result;
                if (installResult != null) {
                    installResult.success(result);
                }
                // Cleared after replying, so a later status broadcast does not answer the same
                // call again.
                installStatusHandler.result = null;
                return;
            default:
                UsbPrinterPlugin plugin = (UsbPrinterPlugin)this.target;
                // The plugin is cast before the action check, so this branch needs a
                // UsbPrinterPlugin target even for other actions.
                if (!Intrinsics.areEqual(intent.getAction(), "com.welloresto.prinetec_kiosk.USB_PERMISSION")) {
                    return;
                }
                // A missing extra counts as denied. The waiting call stored in pendingPermissionResult is
                // answered once and then cleared.
                boolean granted = intent.getBooleanExtra("permission", false);
                Log.i("DemoAppUsb", "requestPermission: réponse reçue, accordée=" + granted);
                MethodResult methodResult = (MethodResult)plugin.pendingPermissionResult;
                if (methodResult != null) {
                    methodResult.success(granted);
                }
                plugin.pendingPermissionResult = null;
        }
    }
}
