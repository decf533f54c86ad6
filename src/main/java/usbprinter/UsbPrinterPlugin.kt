/*
 * Handles channel method calls that list USB devices, check or request USB permission, and write
 * bytes to a printer's bulk OUT endpoint, with writes handed to an executor as a WriteTask. The
 * same six untyped fields are read as different types depending on the role: a Context and an
 * ExecutorService for USB calls, int arrays for tint lookups, period selections and a timeline map
 * for media updates, and sizes, hash type and variant for building AES-CTR-HMAC parameters. Each
 * role casts the fields to its own types, so a setter from one role changes what every other role
 * reads.
 */
package usbprinter

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.media.MediaCrypto
import android.media.MediaFormat
import android.util.Log
import android.view.Surface
import binding.PluginBinding
import builders.ListBuilder
import channel.MethodCallHandler
import channelcall.MethodCall
import channelresult.MethodResult
import colors.ColorMath
import crypto.ParametersBuilder
import immutables.ItemMap
import immutables.SelectionList
import media.Player
import media.Timeline
import media.TimelinePeriod
import media.TrackFormat
import mediasource.PeriodSelection
import mediautil.TimeUtil
import playback.PlayerImpl
import tint.DrawableUtils
import tint.ThemeUtils
import tint.TintCache
import tint.TintColorFilterCache
import usbtasks.PrinterException
import usbtasks.WriteTask
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException
import java.util.concurrent.ExecutorService

/**
 * Gestionnaire des appels USB vers l'imprimante. La classe porte aussi
 * d'autres rôles (paramètres AES/HMAC, teintes, périodes média) qui
 * partagent les mêmes champs.
 */
class UsbPrinterPlugin : ParametersBuilder, MethodCallHandler {

    /**
     * Read as the Android Context by usbManager and requestPermission, and as the AES key size by
     * setAesKeySize and build; the first constructor stores the plugin binding here.
     */
    @JvmField
    var ctx: Any? = null

    /**
     * Cast to ExecutorService for writes, to IntArray in getTintList and to SelectionList in
     * updateTimelines, and holds the HMAC key size for build.
     */
    @JvmField
    var executor: Any? = null

    /**
     * Map from period selection to Timeline, read by addTimeline and replaced on each
     * updateTimelines; build reads it as the IV size.
     */
    @JvmField
    var timelines: Any? = null

    /**
     * Read as a PeriodSelection by updateTimelines and as the tag size in bytes by build and
     * setTagSize.
     */
    @JvmField
    var tagSize: Any? = null

    /**
     * Holds the MethodResult of a permission request still awaiting its answer; getTintList reads
     * it as an IntArray, updateTimelines as a PeriodSelection, and build as the hash type.
     */
    @JvmField
    var pendingPermissionResult: Any? = null

    /**
     * Read as an IntArray in getTintList, as a PeriodSelection in updateTimelines, and as the
     * variant that build requires to be non-null.
     */
    @JvmField
    var variant: Any? = null

    /**
     * Stores the six arguments into the six fields in declaration order without checking them;
     * only the later casts decide whether each value fits the role that reads it.
     */
    constructor(
        binding: PluginBinding?,
        mediaFormat: MediaFormat?,
        format: TrackFormat?,
        surface: Surface?,
        crypto: MediaCrypto?,
        helper: CodecHelper?,
    ) {
        ctx = binding
        executor = mediaFormat
        timelines = format
        tagSize = surface
        pendingPermissionResult = crypto
        variant = helper
    }

    /**
     * Leaves every field null, so build fails with "AES key size is not set" until the setters
     * run, and the USB calls need ctx to hold a Context first.
     */
    constructor()

    /**
     * Dispatches on the method name; any name not listed is answered with notImplemented.
     */
    override fun onMethodCall(call: MethodCall, result: MethodResult) {
        when (call.method) {
            "listDevices" -> listDevices(result)
            "hasPermission" -> hasPermission(call, result)
            "requestPermission" -> requestPermission(call, result)
            "write" -> {
                // Null vendor or product ids are not rejected here and reach the task as they are;
                // the write runs on the executor, so bulk transfers do not block the calling
                // thread, and the result goes to the task to be answered later.
                val vendorId = call.argument("vendorId") as Int?
                val productId = call.argument("productId") as Int?
                val bytes = call.argument("bytes") as ByteArray?
                if (bytes == null) {
                    // Only a missing byte array is refused synchronously; an empty array passes
                    // this check, and writeToPrinter's loop would then send nothing.
                    result.error("invalid_argument", "Aucune donnée à envoyer à l'imprimante USB", null)
                    return
                }
                (executor as ExecutorService).execute(WriteTask(this, vendorId, productId, bytes, result))
            }
            else -> result.notImplemented()
        }
    }

    /** Tous les périphériques USB actuellement branchés. */
    private fun listDevices(result: MethodResult) {
        // Reads a fresh snapshot of attached devices on each call, and every device yields one map
        // in the answer.
        val devices = usbManager().deviceList.values
        Log.i(TAG, "listDevices: ${devices.size} périphérique(s) USB branché(s)")
        result.success(
            devices.map { device ->
                val printingInterface = findPrintingInterface(device)
                // Reports the class of the chosen printing interface, else the first interface's
                // class, else -1 when the device has no interfaces; a device with a single HID
                // interface and no bulk OUT reports 3 with hasBulkOut false.
                val interfaceClass = printingInterface?.interfaceClass
                    ?: if (device.interfaceCount > 0) device.getInterface(0).interfaceClass else -1
                // Only reports whether permission is already granted; listing never triggers a
                // permission dialog.
                val hasPermission = usbManager().hasPermission(device)
                Log.i(
                    TAG,
                    "  ${toHex4(device.vendorId)}:${toHex4(device.productId)} " +
                        "classe=$interfaceClass bulkOut=${printingInterface != null} " +
                        "permission=$hasPermission " +
                        "nom=${device.productName ?: "-"} " +
                        "fabricant=${device.manufacturerName ?: "-"}"
                )
                // Name and manufacturer can be null in the map when the device does not report
                // them.
                mapOf(
                    "vendorId" to device.vendorId,
                    "productId" to device.productId,
                    "name" to device.productName,
                    "manufacturer" to device.manufacturerName,
                    "interfaceClass" to interfaceClass,
                    "hasBulkOut" to (printingInterface != null),
                    "hasPermission" to hasPermission,
                )
            }
        )
    }

    /**
     * Answers false instead of an error when either id is missing or no attached device matches.
     */
    private fun hasPermission(call: MethodCall, result: MethodResult) {
        val device = findDevice(call.argument("vendorId") as Int?, call.argument("productId") as Int?)
        result.success(device != null && usbManager().hasPermission(device))
    }

    private fun requestPermission(call: MethodCall, result: MethodResult) {
        val vendorId = call.argument("vendorId") as Int?
        val productId = call.argument("productId") as Int?
        val context = ctx as Context

        // Both ids must match an attached device; otherwise the call fails with device_not_found
        // and nothing is stored.
        val device = findDevice(vendorId, productId)
        if (device == null) {
            result.error("device_not_found", deviceNotFoundMessage(vendorId, productId), null)
            return
        }
        // An already granted device is answered true at once, with no broadcast and no pending
        // result.
        if (usbManager().hasPermission(device)) {
            result.success(true)
            return
        }

        // Une requête d'autorisation est déjà en cours : la précédente est
        // résolue avec false avant d'être remplacée.
        (pendingPermissionResult as MethodResult?)?.success(false)
        // Keeps this result open; nothing in this method answers it, so it waits in the field
        // until whatever handles the permission broadcast replies.
        pendingPermissionResult = result

        // setPackage limits the broadcast to this app, as Android 14 asks of a mutable PendingIntent.
        // FLAG_MUTABLE lets the USB service fill in the device and the grant, which an immutable
        // one drops from Android 12 onward. With request code 0 and FLAG_UPDATE_CURRENT,
        // repeated requests reuse one PendingIntent.
        val intent = Intent(ACTION_USB_PERMISSION).setPackage(context.packageName)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
        val pending = PendingIntent.getBroadcast(context, 0, intent, flags)
        usbManager().requestPermission(device, pending)
    }

    /**
     * Returns the first device matching both ids; if two attached devices share the pair,
     * whichever the device map yields first is used.
     */
    fun findDevice(vendorId: Int?, productId: Int?): UsbDevice? {
        if (vendorId == null || productId == null) return null
        return usbManager().deviceList.values.firstOrNull {
            it.vendorId == vendorId && it.productId == productId
        }
    }

    /**
     * Looks up the service on every call, so ctx must hold a Context whenever a USB method runs.
     */
    fun usbManager(): UsbManager =
        (ctx as Context).getSystemService(Context.USB_SERVICE) as UsbManager

    /**
     * Envoi des octets à l'imprimante USB par la sortie bulk de l'interface
     * choisie, par blocs de [BULK_CHUNK_SIZE] octets.
     */
    @Throws(PrinterException::class)
    fun writeToPrinter(vendorId: Int?, productId: Int?, bytes: ByteArray) {
        // Checks run in order: device, permission, printing interface, endpoint, then open; each
        // failure throws a PrinterException with its own code, and nothing has been opened before
        // openDevice, so the early throws need no cleanup.
        val device = findDevice(vendorId, productId)
            ?: throw PrinterException("device_not_found", deviceNotFoundMessage(vendorId, productId))
        if (!usbManager().hasPermission(device)) {
            throw PrinterException(
                "permission_denied",
                "Autorisation USB refusée pour l'imprimante"
            )
        }
        val printingInterface = findPrintingInterface(device)
            ?: throw PrinterException(
                "no_endpoint",
                "Le périphérique USB sélectionné n'expose aucune sortie d'impression"
            )
        // findPrintingInterface only accepts interfaces that have a bulk OUT endpoint, so this
        // lookup finds that same first endpoint again.
        val endpoint = findBulkOutEndpoint(printingInterface)
            ?: throw PrinterException(
                "no_endpoint",
                "Le périphérique USB sélectionné n'expose aucune sortie d'impression"
            )

        // openDevice yields null when the connection cannot be made, which becomes open_failed.
        val connection = usbManager().openDevice(device)
            ?: throw PrinterException(
                "open_failed",
                "Impossible d'ouvrir la connexion USB vers l'imprimante"
            )
        // Tracks whether the claim succeeded, so the finally block releases the interface only
        // after a successful claim but always closes the connection.
        var claimed = false
        try {
            // Passing true asks Android to detach a kernel driver bound to the interface; a
            // refused claim becomes claim_failed.
            claimed = connection.claimInterface(printingInterface, true)
            if (!claimed) {
                throw PrinterException(
                    "claim_failed",
                    "Interface USB de l'imprimante déjà utilisée par un autre programme"
                )
            }
            var offset = 0
            while (offset < bytes.size) {
                // Splits the data into chunks of at most BULK_CHUNK_SIZE: 10000 bytes go out as
                // 4096, 4096, then 1808.
                val size = minOf(BULK_CHUNK_SIZE, bytes.size - offset)
                // The bulkTransfer overload used reads from index 0 of its buffer, so each chunk
                // is copied into its own array.
                val chunk = bytes.copyOfRange(offset, offset + size)
                // Returns the byte count sent or a negative value on error or after
                // WRITE_TIMEOUT_MS without completion.
                val sent = connection.bulkTransfer(endpoint, chunk, size, WRITE_TIMEOUT_MS)
                if (sent < 0) {
                    throw PrinterException(
                        "write_failed",
                        "L'imprimante USB n'a pas accepté les données " +
                            "(câble débranché ou imprimante hors tension ?)"
                    )
                }
                // A short write aborts with no retry; chunks already sent stay sent, so the
                // printer may have received part of the data.
                if (sent < size) {
                    throw PrinterException(
                        "write_failed",
                        "Envoi incomplet vers l'imprimante USB ($sent/$size octets)"
                    )
                }
                offset += size
            }
        } finally {
            // The interface is released before the connection is closed.
            if (claimed) connection.releaseInterface(printingInterface)
            connection.close()
        }
    }

    /** Liste de teintes associée à une ressource, ou null si aucune. */
    fun getTintList(context: Context, resId: Int): ColorStateList? {
        // Resource ids are checked one by one and the first match wins; each id maps to a fixed
        // color list or to one built from theme attributes.
        if (resId == 2131165204) {
            return context.getColorStateList(2131034132)
        }
        if (resId == 2131165254) {
            return context.getColorStateList(2131034135)
        }
        if (resId == 2131165253) {
            // Three entries in order (disabled, checked, then the empty fallback state);
            // ColorStateList uses the first state set that matches, so the empty set must come
            // last.
            val states = arrayOfNulls<IntArray>(3)
            val colors = IntArray(3)
            val themeList = ThemeUtils.getThemeAttrColorStateList(context, 2130903135)
            // With a stateful theme list, the disabled and default colors come from that list;
            // otherwise the disabled color comes from getDisabledThemeAttrColor and the default
            // from the plain theme color.
            if (themeList != null && themeList.isStateful) {
                states[0] = ThemeUtils.DISABLED_STATE_SET
                colors[0] = themeList.getColorForState(states[0], 0)
                states[1] = ThemeUtils.CHECKED_STATE_SET
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903129)
                states[2] = ThemeUtils.EMPTY_STATE_SET
                colors[2] = themeList.defaultColor
            } else {
                states[0] = ThemeUtils.DISABLED_STATE_SET
                colors[0] = ThemeUtils.getDisabledThemeAttrColor(context, 2130903135)
                states[1] = ThemeUtils.CHECKED_STATE_SET
                colors[1] = ThemeUtils.getThemeAttrColor(context, 2130903129)
                states[2] = ThemeUtils.EMPTY_STATE_SET
                colors[2] = ThemeUtils.getThemeAttrColor(context, 2130903135)
            }
            return ColorStateList(states, colors)
        }
        // These ids share createStateList and differ only in the base color, which comes from a
        // theme attribute or is 0.
        if (resId == 2131165192) {
            return createStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903128))
        }
        if (resId == 2131165186) {
            return createStateList(context, 0)
        }
        if (resId == 2131165191) {
            return createStateList(context, ThemeUtils.getThemeAttrColor(context, 2130903126))
        }
        // Two ids skip the array lookups and fall through to the final color list.
        if (resId != 2131165251 && resId != 2131165252) {
            // Each of these three fields must hold an IntArray here; a field holding another type
            // makes the cast throw.
            if (containsValue(executor as IntArray, resId)) {
                return ThemeUtils.getThemeAttrColorStateList(context, 2130903131)
            }
            if (containsValue(pendingPermissionResult as IntArray, resId)) {
                return context.getColorStateList(2131034131)
            }
            if (containsValue(variant as IntArray, resId)) {
                return context.getColorStateList(2131034130)
            }
            if (resId == 2131165248) {
                return context.getColorStateList(2131034133)
            }
            // Null means the id has no tint list.
            return null
        }
        return context.getColorStateList(2131034134)
    }

    /** Ajoute la chronologie de la période, ou celle déjà connue pour elle. */
    fun addTimeline(builder: ListBuilder, selection: PeriodSelection?, timeline: Timeline) {
        // A null selection adds nothing.
        if (selection != null) {
            // A period still present in the new timeline is mapped to that timeline; otherwise the
            // timeline stored earlier for the selection is kept, and with neither the selection is
            // left out.
            if (timeline.getIndexOfPeriod(selection.periodUid) != -1) {
                builder.put(selection, timeline)
                return
            }
            @Suppress("UNCHECKED_CAST")
            val known = (timelines as ItemMap<Any?, Any?>)[selection] as Timeline?
            if (known != null) {
                builder.put(selection, known)
            }
        }
    }

    fun updateTimelines(timeline: Timeline) {
        val builder = ListBuilder(4, 8)
        val queue = executor as SelectionList<*>
        // With an empty queue, the three single selections are added, each skipped when it equals
        // one already added; if variant equals pendingPermissionResult, it is added once.
        if (queue.isEmpty()) {
            addTimeline(builder, pendingPermissionResult as PeriodSelection?, timeline)
            if (variant != pendingPermissionResult) {
                addTimeline(builder, variant as PeriodSelection?, timeline)
            }
            if (tagSize != pendingPermissionResult && tagSize != variant) {
                addTimeline(builder, tagSize as PeriodSelection?, timeline)
            }
        } else {
            // With a non-empty queue, every queued selection is added, then tagSize if the queue
            // does not already contain it.
            for (index in 0 until queue.size) {
                addTimeline(builder, queue.get(index) as PeriodSelection?, timeline)
            }
            if (!queue.contains(tagSize as PeriodSelection?)) {
                addTimeline(builder, tagSize as PeriodSelection?, timeline)
            }
        }
        // Replaces the whole map, so selections not added this time drop out.
        timelines = builder.build(true)
    }

    @Throws(GeneralSecurityException::class)
    fun build(): AesCtrHmacParameters {
        // Each required field is checked in a fixed order, and the first missing one decides the
        // exception message.
        if (ctx == null) {
            throw GeneralSecurityException("AES key size is not set")
        }
        if (executor == null) {
            throw GeneralSecurityException("HMAC key size is not set")
        }
        if (timelines == null) {
            throw GeneralSecurityException("iv size is not set")
        }
        val tag = tagSize as Int?
        if (tag == null) {
            throw GeneralSecurityException("tag size is not set")
        }
        if (pendingPermissionResult == null) {
            throw GeneralSecurityException("hash type is not set")
        }
        if (variant == null) {
            throw GeneralSecurityException("variant is not set")
        }
        // The tag size may not exceed the digest length of the hash: 20, 28, 32, 48 or 64 bytes; a
        // tag of 32 fails with SHA1 but passes with SHA256.
        val hashType = pendingPermissionResult as HashType?
        if (hashType === HashType.SHA1) {
            if (tag > 20) {
                throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 20 bytes for SHA1", tag)
                )
            }
        } else if (hashType === HashType.SHA224) {
            if (tag > 28) {
                throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 28 bytes for SHA224", tag)
                )
            }
        } else if (hashType === HashType.SHA256) {
            if (tag > 32) {
                throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 32 bytes for SHA256", tag)
                )
            }
        } else if (hashType === HashType.SHA384) {
            if (tag > 48) {
                throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 48 bytes for SHA384", tag)
                )
            }
        } else {
            // Any hash type other than the five listed is rejected here, after the null check
            // above.
            if (hashType !== HashType.SHA512) {
                throw GeneralSecurityException("unknown hash type; must be SHA1, SHA224, SHA256, SHA384 or SHA512")
            }
            if (tag > 64) {
                throw GeneralSecurityException(
                    String.format("Invalid tag size in bytes %d; can be at most 64 bytes for SHA512", tag)
                )
            }
        }
        // The sizes are passed as stored; their own ranges were checked only by the setters.
        return AesCtrHmacParameters(
            ctx as Int?,
            executor as Int?,
            timelines as Int?,
            tag,
            variant as HashType?,
            hashType
        )
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setAesKeySize(size: Int) {
        // Accepts exactly 16, 24 or 32, the AES-128, AES-192 and AES-256 key sizes, and overwrites
        // ctx with the size.
        if (size != 16 && size != 24 && size != 32) {
            throw InvalidAlgorithmParameterException(
                String.format(
                    "Invalid key size %d; only 16-byte, 24-byte and 32-byte AES keys are supported",
                    size
                )
            )
        }
        ctx = size
    }

    @Throws(InvalidAlgorithmParameterException::class)
    fun setHmacKeySize(size: Int) {
        // Sets a minimum of 16 bytes and no maximum.
        if (size < 16) {
            throw InvalidAlgorithmParameterException(
                String.format("Invalid key size in bytes %d; HMAC key must be at least 16 bytes", size)
            )
        }
        executor = size
    }

    @Throws(GeneralSecurityException::class)
    fun setIvSize(size: Int) {
        // Accepts 12 to 16 bytes inclusive.
        if (size < 12 || size > 16) {
            throw GeneralSecurityException(
                String.format("Invalid IV size in bytes %d; IV size must be between 12 and 16 bytes", size)
            )
        }
        timelines = size
    }

    @Throws(GeneralSecurityException::class)
    fun setTagSize(size: Int) {
        // Sets only a lower bound here; build checks the upper bound against the hash type.
        if (size < 10) {
            throw GeneralSecurityException(
                String.format("Invalid tag size in bytes %d; must be at least 10 bytes", size)
            )
        }
        tagSize = size
    }

    companion object {
        private const val TAG = "UsbPrinter"
        /**
         * Action of the permission broadcast intent; a receiver must register for this same string
         * to see the answer.
         */
        private const val ACTION_USB_PERMISSION = "com.welloresto.prinetec_kiosk.USB_PERMISSION"
        /**
         * Largest number of bytes in one bulkTransfer call.
         */
        private const val BULK_CHUNK_SIZE = 4096
        /**
         * Time allowed per chunk in milliseconds, not for the whole write.
         */
        private const val WRITE_TIMEOUT_MS = 5000

        @JvmStatic
        fun containsValue(values: IntArray, value: Int): Boolean {
            for (element in values) {
                if (element == value) return true
            }
            return false
        }

        @JvmStatic
        fun createStateList(context: Context, color: Int): ColorStateList {
            val colorControlHighlight = ThemeUtils.getThemeAttrColor(context, 2130903130)
            // The disabled color comes from a theme attribute and does not depend on the color
            // argument.
            val disabledColor = ThemeUtils.getDisabledThemeAttrColor(context, 2130903128)
            val states = arrayOfNulls<IntArray>(4).apply {
                this[0] = ThemeUtils.DISABLED_STATE_SET
                this[1] = ThemeUtils.PRESSED_STATE_SET
                this[2] = ThemeUtils.FOCUSED_STATE_SET
                this[3] = ThemeUtils.EMPTY_STATE_SET
            }
            // Pressed and focused share one color: colorControlHighlight composited over color.
            val colors = intArrayOf(
                disabledColor,
                ColorMath.composite(colorControlHighlight, color),
                ColorMath.composite(colorControlHighlight, color),
                color
            )
            return ColorStateList(states, colors)
        }

        /**
         * Shows a missing id as "?"; ids print in decimal, so 1208 with a null product gives
         * "(1208:?)".
         */
        @JvmStatic
        fun deviceNotFoundMessage(vendorId: Int?, productId: Int?): String =
            "Imprimante USB introuvable (${vendorId ?: "?"}:${productId ?: "?"}) " +
                "— câble débranché ?"

        /**
         * Première interface exposant une sortie bulk ; une interface de
         * classe 7 (imprimante) est privilégiée.
         */
        @JvmStatic
        fun findPrintingInterface(device: UsbDevice): UsbInterface? {
            // Interfaces without a bulk OUT endpoint are never chosen, even when their class is
            // printer; among the rest, the first printer-class one stops the search, else the
            // first one found is kept; for [vendor-specific, printer], both with bulk OUT, the
            // printer interface is returned.
            var printerClassInterface: UsbInterface? = null
            for (index in 0 until device.interfaceCount) {
                val usbInterface = device.getInterface(index)
                if (findBulkOutEndpoint(usbInterface) == null) continue
                if (usbInterface.interfaceClass == UsbConstants.USB_CLASS_PRINTER) {
                    printerClassInterface = usbInterface
                    break
                }
                if (printerClassInterface == null) printerClassInterface = usbInterface
            }
            return printerClassInterface
        }

        @JvmStatic
        fun findBulkOutEndpoint(iface: UsbInterface): UsbEndpoint? {
            // Returns the first endpoint that is both bulk and OUT; interrupt, isochronous and IN
            // endpoints are skipped.
            for (index in 0 until iface.endpointCount) {
                val endpoint = iface.getEndpoint(index)
                if (endpoint.type == UsbConstants.USB_ENDPOINT_XFER_BULK &&
                    endpoint.direction == UsbConstants.USB_DIR_OUT
                ) {
                    return endpoint
                }
            }
            return null
        }

        /**
         * Lowercase hex zero-padded to four digits, so 255 gives "00ff"; values above 0xFFFF print
         * with more digits.
         */
        @JvmStatic
        fun toHex4(value: Int): String = "%04x".format(value)

        /** Période de la file qui correspond à la position courante du lecteur. */
        @JvmStatic
        fun findCurrentPeriod(
            player: Player,
            queue: SelectionList<*>,
            playingPeriod: PeriodSelection?,
            period: TimelinePeriod,
        ): PeriodSelection? {
            // The player must be a PlayerImpl, or the cast throws.
            val impl = player as PlayerImpl
            val timeline = impl.currentTimeline
            val periodIndex = impl.currentPeriodIndex
            // An empty timeline gives a null uid and a next ad group index of -1.
            val periodUid: Any? = if (timeline.isEmpty()) {
                null
            } else {
                timeline.getUidOfPeriod(periodIndex)
            }
            // Converts the content position from ms to µs and subtracts the period's offset in the
            // window, giving a position inside the period for the ad-group lookup.
            val nextAdGroupIndex = if (!impl.isPlayingAd && !timeline.isEmpty()) {
                timeline.getPeriod(periodIndex, period, false).getAdGroupIndexAfterPositionUs(
                    TimeUtil.msToUs(impl.contentPosition) - period.positionInWindowUs
                )
            } else {
                -1
            }
            // The first queued selection that matches wins; playingPeriod is considered only when
            // the queue is empty.
            for (index in 0 until queue.size) {
                val candidate = queue.get(index) as PeriodSelection
                if (isMatchingPeriod(
                        candidate,
                        periodUid,
                        impl.isPlayingAd,
                        impl.currentAdGroupIndex,
                        impl.currentAdIndexInAdGroup,
                        nextAdGroupIndex
                    )
                ) {
                    return candidate
                }
            }
            if (queue.isEmpty() && playingPeriod != null &&
                isMatchingPeriod(
                    playingPeriod,
                    periodUid,
                    impl.isPlayingAd,
                    impl.currentAdGroupIndex,
                    impl.currentAdIndexInAdGroup,
                    nextAdGroupIndex
                )
            ) {
                return playingPeriod
            }
            return null
        }

        @JvmStatic
        fun isMatchingPeriod(
            selection: PeriodSelection,
            periodUid: Any?,
            isPlayingAd: Boolean,
            adGroupIndex: Int,
            adIndexInAdGroup: Int,
            nextAdGroupIndex: Int,
        ): Boolean {
            val uid = selection.periodUid
            val group = selection.adGroupIndex
            // A selection for another period never matches.
            if (!uid.equals(periodUid)) {
                return false
            }
            // During an ad, the selection must name the same ad group and ad index; during
            // content, it must not be an ad (group -1) and its next ad group must equal the
            // computed one.
            return isPlayingAd && group == adGroupIndex && selection.adIndexInAdGroup == adIndexInAdGroup ||
                !isPlayingAd && group == -1 && selection.nextAdGroupIndex == nextAdGroupIndex
        }

        @JvmStatic
        fun setPorterDuffColorFilter(drawable: Drawable, color: Int, mode: PorterDuff.Mode?) {
            var target = drawable
            // Mutating first keeps the filter from changing constant state shared with other
            // drawables, and happens only when DrawableUtils allows it.
            if (DrawableUtils.canSafelyMutate(target)) {
                target = target.mutate()
            }
            // A null mode falls back to TintCache.DEFAULT_MODE.
            val filterMode = mode ?: TintCache.DEFAULT_MODE
            val filter: PorterDuffColorFilter
            // Cache lookups are serialized on the TintCache class, so concurrent callers share one
            // lock.
            synchronized(TintCache::class.java) {
                filter = TintColorFilterCache.getFilter(color, filterMode)
            }
            target.colorFilter = filter
        }
    }
}
