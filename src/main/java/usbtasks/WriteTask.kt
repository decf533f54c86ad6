package usbtasks

import android.os.Handler
import android.os.Looper
import channelresult.MethodResult
import usbprinter.UsbPrinterPlugin

/**
 * Sends the bytes to the printer on the plugin's executor, then answers on the main thread, as
 * the host requires.
 */
class WriteTask(
    private val plugin: UsbPrinterPlugin,
    private val vendorId: Int?,
    private val productId: Int?,
    private val bytes: ByteArray,
    private val result: MethodResult,
) : Runnable {

    override fun run() {
        val mainHandler = Handler(Looper.getMainLooper())
        try {
            plugin.writeToPrinter(vendorId, productId, bytes)
            mainHandler.post { result.success(true) }
        } catch (e: PrinterException) {
            mainHandler.post { result.error(e.code, e.message, null) }
        }
    }
}
