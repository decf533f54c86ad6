/*
 * Drives the plugin of a Robolectric MainActivity through its onMethodCall entry and checks what
 * it answers, with fake USB devices registered on the shadow UsbManager before each test.
 * RecordingResult collects the answers: calls that answer at once are read straight from its list,
 * and calls answered later are read through await. RecordingConnection replaces
 * UsbDeviceConnection, so claiming an interface and bulk transfers never reach a real device. Its
 * companion fields are static and shared by every test: chunks is cleared in attachDevices, and a
 * test that changes claimable or accepted sets it back itself.
 */
package prinetec.kiosk.bridge

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import channelcall.MethodCall
import channelresult.MethodResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbDeviceConnection
import java.util.concurrent.CopyOnWriteArrayList

/** What the host receives: success values, "error:<code>" or "notImplemented". */
class RecordingResult : MethodResult {
    /**
     * A concurrent list, so await can poll it safely while an answer is added from elsewhere.
     */
    val answers = CopyOnWriteArrayList<Any?>()

    override fun success(result: Any?) { answers.add(result) }

    /**
     * Only the code is kept, so tests compare plain "error:<code>" strings and ignore the message
     * and details.
     */
    override fun error(code: String, message: String?, details: Any?) { answers.add("error:$code") }

    override fun notImplemented() { answers.add("notImplemented") }

    /** The one answer, once the plugin's executor has posted it to the main thread. */
    fun await(): Any? {
        // Up to 500 rounds of 10 ms, about five seconds in all. Each round first runs the main
        // looper's queued tasks, so an answer posted there is delivered. single() also fails the
        // test if more than one answer arrived.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (answers.isNotEmpty()) return answers.single()
            Thread.sleep(10)
        }
        // fail throws, so the return below never runs; it is there only for the return type.
        fail("no answer")
        return null
    }
}

/** A printer on the other end of the cable: it records each bulk transfer and accepts up to [accepted] bytes. */
@Implements(UsbDeviceConnection::class)
class RecordingConnection : ShadowUsbDeviceConnection() {
    @Implementation
    override fun claimInterface(intf: UsbInterface, force: Boolean): Boolean = claimable && super.claimInterface(intf, force)

    @Implementation
    override fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int): Int {
        // Only the first length bytes are copied, so later reuse of the same array cannot change a
        // recorded chunk.
        chunks.add(buffer.copyOf(length))
        // A count below length is a short write. With accepted = 4 and a 10-byte payload, 4 is
        // returned, and the write test expects write_failed for that.
        return minOf(length, accepted)
    }

    companion object {
        /**
         * Static, so these values outlive each test instance.
         */
        val chunks = CopyOnWriteArrayList<ByteArray>()
        var claimable = true
        var accepted = Int.MAX_VALUE
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingConnection::class])
class UsbPrinterChannelTest {
    /**
     * JUnit creates a new instance for each test, so each test gets its own activity, brought
     * through its lifecycle by setup(), and its own plugin.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val usbManager = activity.getSystemService(UsbManager::class.java)
    private lateinit var printer: UsbDevice

    @Before
    fun attachDevices() {
        RecordingConnection.chunks.clear()
        // A vendor-specific interface before the printer-class one: the printer-class one is used.
        printer = attach(0x0416, 0x5011, intArrayOf(255, 7), bulkOut = true, permission = true)
        // Class 3 with only an interrupt OUT endpoint: the device is listed but has no bulk OUT,
        // which gives the no_endpoint case.
        attach(0x1234, 0x0001, intArrayOf(3), bulkOut = false, permission = true)
    }

    private fun attach(vendorId: Int, productId: Int, classes: IntArray, bulkOut: Boolean, permission: Boolean): UsbDevice {
        // Interface index i gets OUT address i + 1, so the printer-class interface at index 1
        // writes to endpoint 2.
        val interfaces = classes.mapIndexed { index, interfaceClass ->
            UsbInterface(index, 0, "if$index", interfaceClass, 0, 0).apply {
                // Address 0x81 is IN, 0x0N is OUT; attributes 2 is bulk, 3 interrupt.
                setEndpoints(arrayOf(UsbEndpoint(0x81, 2, 64, 0), UsbEndpoint(index + 1, if (bulkOut) 2 else 3, 64, 0)))
            }
        }
        val configuration = UsbConfiguration(1, "config", 0, 100).apply { setInterfaces(interfaces.toTypedArray()) }
        // The device name ends in the decimal product id, e.g. /dev/bus/usb/001/20497 for 0x5011,
        // so the two devices get distinct names.
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/$productId", vendorId, productId, 0, 0, 0, "Maker", "Product $productId", "1.0",
            arrayOf(configuration), "serial", false, false, false, false, false
        ).build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String?) = "serial" })
        // The grant recorded here is what hasPermission and write see until a test revokes it.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission)
        return device
    }

    /**
     * Synchronous methods have answered by the time this returns; write is read through await
     * instead.
     */
    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        RecordingResult().also { activity.plugin.onMethodCall(MethodCall(method, arguments), it) }

    private fun ids(vendorId: Int, productId: Int) = mapOf("vendorId" to vendorId, "productId" to productId)

    @Test
    fun listDevicesDescribesEachAttachedDevice() {
        // Keyed by productId, so the printer is found under 0x5011 and the second device under 1.
        val devices = (call("listDevices").answers.single() as List<*>).associateBy { (it as Map<*, *>)["productId"] }
        assertEquals(
            mapOf("vendorId" to 0x0416, "productId" to 0x5011, "name" to "Product ${0x5011}", "manufacturer" to "Maker",
                "interfaceClass" to 7, "hasBulkOut" to true, "hasPermission" to true),
            devices[0x5011]
        )
        // The second device reports its only interface class, 3, and no bulk OUT.
        assertEquals(listOf(3, false), (devices[1] as Map<*, *>).let { listOf(it["interfaceClass"], it["hasBulkOut"]) })
    }

    @Test
    fun hasPermissionNeedsAKnownGrantedDevice() {
        assertEquals(listOf(true), call("hasPermission", ids(0x0416, 0x5011)).answers)
        shadowOf(usbManager).revokePermission(printer, activity.packageName)
        assertEquals(listOf(false), call("hasPermission", ids(0x0416, 0x5011)).answers)
        // An unknown device, or a missing productId on the next line, gives false rather than an
        // error.
        assertEquals(listOf(false), call("hasPermission", ids(9, 9)).answers)
        assertEquals(listOf(false), call("hasPermission", mapOf("vendorId" to 0x0416)).answers)
    }

    @Test
    fun requestPermissionIsAnsweredByThePermissionBroadcast() {
        // An already granted device is answered true at once, with no broadcast.
        assertEquals(listOf(true), call("requestPermission", ids(0x0416, 0x5011)).answers)
        assertEquals(listOf("error:device_not_found"), call("requestPermission", ids(9, 9)).answers)

        shadowOf(usbManager).revokePermission(printer, activity.packageName)
        val first = call("requestPermission", ids(0x0416, 0x5011))
        // Once permission is revoked, the request stays unanswered until the permission broadcast
        // arrives.
        assertEquals(emptyList<Any?>(), first.answers)
        val second = call("requestPermission", ids(0x0416, 0x5011))
        // Opening a second request answers the pending one with false, so only the newest result
        // waits.
        assertEquals("a second request answers the first", listOf(false), first.answers)

        // The USB service answers through the plugin's own PendingIntent, filling in the grant.
        PendingIntent.getBroadcast(activity, 0, Intent("com.welloresto.prinetec_kiosk.USB_PERMISSION").setPackage(activity.packageName), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            .send(activity, 0, Intent().putExtra(UsbManager.EXTRA_DEVICE, printer).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Delivers the broadcast to the plugin's receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(true), second.answers)
        // The pending result is cleared once it has been answered.
        assertNull(activity.plugin.pendingPermissionResult)
    }

    @Test
    fun writeSendsTheBytesInChunksToThePrinter() {
        val bytes = ByteArray(10000) { it.toByte() }
        assertEquals(true, call("write", ids(0x0416, 0x5011) + ("bytes" to bytes)).await())
        // 10000 bytes are sent as 4096 + 4096 + 1808, which shows chunks of at most 4096 bytes.
        assertEquals(listOf(4096, 4096, 1808), RecordingConnection.chunks.map { it.size })
        // Joining the chunks gives back the original bytes in order.
        assertEquals(bytes.toList(), RecordingConnection.chunks.flatMap { it.toList() })
    }

    @Test
    fun writeFailuresAreAnsweredWithTheirCode() {
        val bytes = mapOf("bytes" to ByteArray(10))
        assertEquals("error:no_endpoint", call("write", ids(0x1234, 1) + bytes).await())
        assertEquals("error:device_not_found", call("write", ids(9, 9) + bytes).await())
        // A missing bytes argument is answered at once, before any work is handed to the executor.
        assertEquals(listOf("error:invalid_argument"), call("write", ids(0x0416, 0x5011)).answers)
        // An unknown method name gives notImplemented.
        assertEquals(listOf("notImplemented"), call("print").answers)

        RecordingConnection.claimable = false
        assertEquals("error:claim_failed", call("write", ids(0x0416, 0x5011) + bytes).await())
        RecordingConnection.claimable = true
        RecordingConnection.accepted = 4
        assertEquals("error:write_failed", call("write", ids(0x0416, 0x5011) + bytes).await())
        RecordingConnection.accepted = Int.MAX_VALUE

        shadowOf(usbManager).revokePermission(printer, activity.packageName)
        // A revoked grant is refused before any transfer is made.
        assertEquals("error:permission_denied", call("write", ids(0x0416, 0x5011) + bytes).await())
    }
}
