/*
 * Drives KioskBroadcastReceiver through its kinds under Robolectric: install status (3), intent
 * data for the foreground service (2), sticky results (1), and connectivity from MainActivity
 * through StateNotifier to weakly held listeners. Broadcasts are delivered on the main looper, so
 * each test idles it before asserting. The connectivity tests also wait on the notifier's executor
 * before checking what listeners received.
 */
package prinetec.kiosk.bridge

import android.app.Application
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Looper
import com.pravera.flutter_foreground_task.service.ForegroundService
import foreground.IntentDataListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import platform.BootCompleteResultReceiver
import platform.InstallStatusHandler
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import java.util.function.IntConsumer

@RunWith(RobolectricTestRunner::class)
class KioskBroadcastReceiverTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds an install-status broadcast aimed at this app's package, with the given status, a
     * fixed message and any further extras.
     */
    private fun installStatus(status: Int, extras: Intent.() -> Unit = {}) =
        Intent("com.welloresto.prinetec_kiosk.APP_UPDATE_INSTALL_STATUS").setPackage(app.packageName)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "msg").apply(extras)

    @Test
    fun installStatusAnswersTheWaitingCallOnce() {
        // Setting up MainActivity registers the kind-3 receiver around this handler, so broadcasts
        // sent here reach it.
        val handler = Robolectric.buildActivity(MainActivity::class.java).setup().get().installStatusHandler
        fun send(intent: Intent): List<Any?> {
            val result = RecordingResult()
            handler.result = result
            app.sendBroadcast(intent)
            idle()
            return result.answers
        }
        // Success answers with status and message, and the next assertion shows that the waiting
        // call is cleared afterwards.
        assertEquals(listOf(mapOf("status" to "success", "message" to "msg")), send(installStatus(PackageInstaller.STATUS_SUCCESS)))
        assertNull(handler.result)
        // Any other status is a failure that carries the numeric status code.
        assertEquals(listOf(mapOf("status" to "failure", "code" to 4, "message" to "msg")), send(installStatus(4)))
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Since the handler was built with confirmation on, pending user action also launches the
        // intent from EXTRA_INTENT, with FLAG_ACTIVITY_NEW_TASK.
        assertEquals(
            listOf(mapOf("status" to "pendingUserAction", "message" to "msg")),
            send(installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) })
        )
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        // Another action leaves the call waiting.
        val waiting = RecordingResult().also { handler.result = it }
        KioskBroadcastReceiver(3, handler).onReceive(app, Intent("other"))
        assertEquals(emptyList<Any?>(), waiting.answers)
    }

    @Test
    fun pendingUserActionWithoutConfirmationAbandonsTheSession() {
        val installer = app.packageManager.packageInstaller
        val sessionId = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        // With confirmation off, pending user action abandons the session named in the extras, so
        // its info is gone and no activity starts.
        KioskBroadcastReceiver(3, InstallStatusHandler(app, false)).onReceive(app,
            installStatus(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId) })
        assertNull(installer.getSessionInfo(sessionId))
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun intentDataFromTheAppReachesTheForegroundListener() {
        val received = CopyOnWriteArrayList<String>()
        ForegroundService.intentDataListener = IntentDataListener { data, action -> received.add("$action:$data") }
        val receiver = KioskBroadcastReceiver(2, Robolectric.setupService(ForegroundService::class.java))
        // Only intents that name this app's package reach the listener; the one for another
        // package is dropped.
        receiver.onReceive(app, Intent("tick").setPackage(app.packageName).putExtra("intentData", "42"))
        receiver.onReceive(app, Intent("tick").setPackage("other.app").putExtra("intentData", "43"))
        assertEquals(listOf("tick:42"), received)
        ForegroundService.intentDataListener = null
    }

    @Test
    fun stickyResultIsParsedForTheRequestAndTheReplaySkipped() {
        val results = CopyOnWriteArrayList<Bundle>()
        val handler = object : BootCompleteResultReceiver(7, Bundle().apply { putString("option", "o") }) {
            override fun onHandleIntent(result: Bundle) { results.add(result) }
        }
        // The sticky broadcast is replayed on registration, and the receiver skips that replay, so
        // no result appears.
        app.sendStickyBroadcast(Intent("boot.result").putExtra("old", true))
        app.registerReceiver(KioskBroadcastReceiver(1, handler), IntentFilter("boot.result"))
        idle()
        assertEquals(0, results.size)
        app.sendBroadcast(Intent("boot.result").putExtra("value", 3))
        idle()
        val result = results.single()
        // The single result merges the handler's options, the broadcast's extras, its action and
        // the handler's request code 7.
        assertEquals(listOf("o", 3, "boot.result", 7), listOf("option", "value", "action", "requestCode").map { result.get(it) })
    }

    @Test
    fun connectivityChangesNotifyTheListenersStillHeld() {
        // Clearing the singleton lets MainActivity create a fresh notifier and register its own
        // receivers.
        StateNotifier.instance = null
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val notifier = StateNotifier.instance
        // Runs an empty task on the notifier's executor and idles the looper several times, so
        // both the executor and the main thread finish their pending work.
        fun drain() { notifier.executor.execute {}; repeat(3) { idle(); Thread.sleep(50); idle() } }
        drain()
        val direct = Executor { it.run() }
        val received = CopyOnWriteArrayList<Int>()
        val kept = IntConsumer { received.add(it) }
        val cleared = WeakListener({ received.add(100 + it) }, direct)
        notifier.listeners.add(WeakListener(kept, direct))
        notifier.listeners.add(cleared)
        // Clearing the reference makes this listener look collected.
        cleared.ref.clear()

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        fun switchTo(network: NetworkInfo?) {
            connectivity.setActiveNetworkInfo(network)
            app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
            drain()
        }
        val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
        // The four switches notify -1, TYPE_WIFI, -1; the repeated wifi state produces no second
        // notification.
        listOf(null, wifi, wifi, null).forEach { switchTo(it) }
        assertEquals(listOf(-1, ConnectivityManager.TYPE_WIFI, -1), received)
        // Only the listener that is still referenced remains in the list.
        assertEquals(listOf(kept), notifier.listeners.map { it.ref.get() })
    }

    @Test
    fun theFirstStateAlwaysNotifies() {
        StateNotifier.instance = null
        // A new notifier's first setState notifies even though no earlier value exists to compare
        // with.
        val notifier = StateNotifier.getInstance(app)
        val received = CopyOnWriteArrayList<Int>()
        val listener = IntConsumer { received.add(it) }
        notifier.listeners.add(WeakListener(listener, { it.run() }))
        notifier.setState(0)
        // The same value a second time is not sent again.
        notifier.setState(0)
        assertEquals(listOf(0), received)
        assertEquals(listener, notifier.listeners[0].ref.get())
    }
}
