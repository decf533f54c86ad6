/*
 * Collects static helpers used across the program: Android text layout and padding helpers,
 * foreground-task service settings and restart alarms, secure-storage migration backups kept in
 * SharedPreferences, byte XOR and concatenation, a CMAC primitive with a software fallback, media
 * timestamp and data-request builders, and coroutine completion helpers. The migration helpers
 * share key conventions. Copies carry a "_BACKUP" suffix, the "FlutterSecureStorageBackupStatus"
 * value in the first config source moves from "started" to "complete", and "_MIGRATED" markers
 * decide which originals deleteOriginalEntries keeps. The abstract class forwards ResultCallback
 * results to its delegate and reads a statement's sql, arguments and noResult flag through
 * getOption.
 */
package app.util

import common.Composite

import compat.ActionModeCallbackWrapper
import compat.TextApi28

import coroutine.ContextElement
import coroutine.ElementKey
import coroutine.EmptyExecutionContext
import coroutine.ExecutionContext

import setup.BlockRunner
import setup.CollectingBlock

import media.FormatBuilder
import media.MimeTypeUtil
import media.PerformancePointHelper
import media.TrackFormat

import mac.MacKey
import mac.MacPrimitive

import util.ByteReader
import util.MediaUtil
import util.UriResolver

import manifest.StreamBaseUrl
import manifest.StreamRepresentation
import manifest.UriRange

import scope.ScopedJob

import codec.CodecInfo
import codec.CodecLookup
import codec.CodecQueryException

import callback.ResultCallback

import command.QueryCommand

import widget.CompatTextView

import collect.ArrayFrozenList
import collect.FrozenList
import collect.FrozenMap

import text.MetricsParams

import job.FailedCompletion
import job.JobStates

import outcome.Failure

import datasource.DataRequest
import datasource.ReadableSource

import checks.Checks

import cmac.SoftwareCmac

import secret.SecretBytes

import provider.ConscryptLoader

import storage.StorageOptions

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.icu.text.DecimalFormatSymbols
import android.net.Uri
import android.os.BaseBundle
import android.os.Build
import android.text.InputType
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextDirectionHeuristics
import android.text.TextPaint
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.ActionMode
import android.view.View
import android.widget.TextView

import androidx.datastore.preferences.protobuf.ByteString
import androidx.datastore.preferences.protobuf.InvalidProtocolBufferException

import com.pravera.flutter_foreground_task.service.ForegroundService
import com.pravera.flutter_foreground_task.service.RestartReceiver

import java.io.Closeable
import java.io.IOException
import java.math.RoundingMode
import java.nio.ByteBuffer
import java.security.GeneralSecurityException
import java.util.Collections

import javax.crypto.Mac

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass

/**
 * Base for statement objects that carry an integer kind. Success and error results pass straight
 * to the subclass's delegate. The SQL text, its arguments and the noResult flag are all read
 * through the abstract getOption.
 */
@Suppress("UNUSED")

abstract class SqlStatementBase(val kind: Int) : MacPrimitive, ResultCallback {

    companion object {

        /**
         * On API 28 and above the platform builds the metrics params directly. Below that, they
         * are assembled from a copy of the view's paint plus its break strategy, hyphenation
         * frequency and a direction heuristic derived from the view's settings.
         */
        @JvmStatic
        fun buildTextLayoutParams(textView: CompatTextView): MetricsParams {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return MetricsParams(TextApi28.getTextMetricsParams(textView))
            }
            // Copies the paint so the returned params do not share a mutable paint with the view.
            val textPaint = TextPaint(textView.getPaint())
            var textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_LTR
            val breakStrategy = textView.getBreakStrategy()
            val hyphenationFrequency = textView.getHyphenationFrequency()
            // Password fields are always laid out left to right, whatever their text direction
            // setting.
            if (textView.getTransformationMethod() is PasswordTransformationMethod) {
                textDirectionHeuristic = TextDirectionHeuristics.LTR
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && (textView.getInputType() and InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE) {
                val directionality = Character.getDirectionality(TextApi28.getDigitStrings(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0))
                textDirectionHeuristic = if (directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT || directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) TextDirectionHeuristics.RTL else TextDirectionHeuristics.LTR
            } else {
                val isRtl = textView.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                // Maps each explicit text direction to its heuristic. FIRST_STRONG_LTR keeps the
                // initial default. Any other value, such as inherit, falls back to FIRSTSTRONG_RTL
                // only when the view's layout direction is RTL.
                when (textView.getTextDirection()) {
                    View.TEXT_DIRECTION_ANY_RTL -> textDirectionHeuristic = TextDirectionHeuristics.ANYRTL_LTR
                    View.TEXT_DIRECTION_LTR -> textDirectionHeuristic = TextDirectionHeuristics.LTR
                    View.TEXT_DIRECTION_RTL -> textDirectionHeuristic = TextDirectionHeuristics.RTL
                    View.TEXT_DIRECTION_LOCALE -> textDirectionHeuristic = TextDirectionHeuristics.LOCALE
                    View.TEXT_DIRECTION_FIRST_STRONG_LTR -> {}
                    View.TEXT_DIRECTION_FIRST_STRONG_RTL -> textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    else -> if (isRtl) {
                        textDirectionHeuristic = TextDirectionHeuristics.FIRSTSTRONG_RTL
                    }
                }
            }
            return MetricsParams(textPaint, textDirectionHeuristic, breakStrategy, hyphenationFrequency)
        }

        /**
         * Returns true as soon as any key in the first preferences source ends in "_MIGRATED" and
         * contains namePart. Only the first source is searched, and an empty source gives false.
         */
        @JvmStatic
        fun hasMigrationMarker(sources: Composite, namePart: String): Boolean {
            for ((key) in (sources.first as SharedPreferences).all) {
                if (key.endsWith("_MIGRATED") && key.contains(namePart)) {
                    return true
                }
            }
            return false
        }

        /**
         * Reads a boolean from the application's manifest meta-data. When the package lookup fails
         * or no meta-data bundle exists, the lookup is logged or skipped and the result is false.
         */
        @JvmStatic
        fun isContentSizingEnabled(context: Context): Boolean {
            val applicationContext = context.applicationContext
            var bundle: BaseBundle? = null
            try {
                bundle = applicationContext.packageManager.getApplicationInfo(applicationContext.packageName, PackageManager.GET_META_DATA).metaData
            } catch (e: PackageManager.NameNotFoundException) {
                Log.e("ContentSizingFlag", "Could not get metadata")
            }
            return if (bundle != null) bundle.getBoolean("io.flutter.embedding.android.EnableContentSizing", false) else false
        }

        /**
         * Bytes are signed, so the check is false only for -128 through -65. Those values are the
         * bytes 0x80 to 0xBF, of the form 10xxxxxx, which UTF-8 uses as continuation bytes. Every
         * other byte can start a character.
         */
        @JvmStatic
        fun isUtf8Boundary(value: Byte): Boolean {
            return value > -65
        }

        /**
         * A stored "stopWithTask" preference takes precedence. Without one, the result comes from
         * the stop-with-task flag declared for ForegroundService in the manifest.
         */
        @JvmStatic
        fun isStopWithTask(context: Context): Boolean {
            return try {
                val prefs = context.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS", Context.MODE_PRIVATE)
                if (prefs.contains("stopWithTask")) {
                    return prefs.getBoolean("stopWithTask", false)
                }
                val flags = context.packageManager.getServiceInfo(ComponentName(context, ForegroundService::class.java), PackageManager.GET_META_DATA).flags
                (flags and ServiceInfo.FLAG_STOP_WITH_TASK) != 0

            } catch (e: PackageManager.NameNotFoundException) {
                // On any failure, including a missing service component, the method answers true.
                Log.e("j", "isSetStopWithTaskFlag >> The service component cannot be found on the system.")
                true
            } catch (e: Exception) {
                Log.e("j", "isSetStopWithTaskFlag >> $e")
                true
            }
        }

        /**
         * Returns an immutable one-element list; a null value gives a list holding one null.
         */
        @JvmStatic
        fun toSingletonList(value: Any?): List<Any?> {
            return Collections.singletonList(value)
        }

        /**
         * Treats a single element as a context holding only itself. Removing its own key leaves
         * the empty context, and any other key leaves the element unchanged.
         */
        @JvmStatic
        fun removeContextKey(element: ContextElement, key: ElementKey): ExecutionContext {
            return if (element.getKey() == key) EmptyExecutionContext.INSTANCE else element
        }

        /**
         * Reads a clock value from one packet at position. Any failed check returns the same Long
         * sentinel. A header word is read first and must have the 8388608 bit clear. The header's
         * 2096896 field, shifted right by 8, must equal expectedPid. The 32 flag must be set, an
         * adaptation length of at least 7 must follow, and that field's 16 flag must be present
         * with at least 7 bytes left.
         */
        @JvmStatic
        fun readPcrTimestamp(reader: ByteReader, position: Int, expectedPid: Int): Long {
            reader.setPosition(position)
            // Needs at least the 4-byte header word plus one more byte before anything is read.
            if (reader.bytesLeft() < 5) {
                return -9223372036854775807L
            }
            val header = reader.readInt()
            if ((8388608 and header) != 0) {
                return -9223372036854775807L
            }
            if ((2096896 and header) shr 8 != expectedPid) {
                return -9223372036854775807L
            }
            if ((header and 32) != 0 && reader.readUnsignedByte() >= 7 && reader.bytesLeft() >= 7 && (reader.readUnsignedByte() and 16) == 16) {
                // 33-bit clock base from the adaptation field
                val pcrBytes = ByteArray(6)
                reader.readBytes(pcrBytes, 0, 6)
                // Packs 8+8+8+8+1 = 33 bits: bytes 0 to 3 shift left by 25, 17, 9 and 1, and only
                // the top bit of byte 4 is kept. For example, bytes 0,0,0,1,0x80 give 2 + 1 = 3.
                // The sixth byte read is not used.
                return ((pcrBytes[0].toLong() and 255) shl 25) or ((pcrBytes[1].toLong() and 255) shl 17) or ((pcrBytes[2].toLong() and 255) shl 9) or ((pcrBytes[3].toLong() and 255) shl 1) or ((pcrBytes[4].toLong() and 255) shr 7)
            }
            return -9223372036854775807L
        }

        /**
         * Adjusts top padding so the first baseline sits firstBaselineToTopHeight pixels below the
         * view's top. Negative heights throw.
         */
        @JvmStatic
        fun setFirstBaselineTopPadding(view: TextView, firstBaselineToTopHeight: Int) {
            if (firstBaselineToTopHeight < 0) {
                throw IllegalArgumentException()
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                TextApi28.setFirstBaselineToTopHeight(view, firstBaselineToTopHeight)
                return
            }
            // The font's top or ascent is negative, measured upward from the baseline. The padding
            // is therefore height + top: a height of 40 with an ascent of -30 gives 10. A height
            // no larger than the font extent leaves the padding unchanged.
            val fontMetricsInt = view.paint.getFontMetricsInt()
            val fontMetricsTop: Int = if (view.getIncludeFontPadding()) fontMetricsInt.top else fontMetricsInt.ascent
            if (firstBaselineToTopHeight > Math.abs(fontMetricsTop)) {
                view.setPadding(view.getPaddingLeft(), (firstBaselineToTopHeight + fontMetricsTop), view.getPaddingRight(), view.getPaddingBottom())
            }
        }

        /**
         * Mirrors the top-padding helper for the bottom, with no API 28 shortcut. Bottom or
         * descent is positive below the baseline, so a height of 20 with a descent of 8 gives a
         * bottom padding of 12. Heights up to that extent leave the padding alone, and negative
         * heights throw.
         */
        @JvmStatic
        fun setLastBaselineBottomPadding(view: TextView, lastBaselineToBottomHeight: Int) {
            if (lastBaselineToBottomHeight < 0) {
                throw IllegalArgumentException()
            }
            val fontMetricsInt = view.paint.getFontMetricsInt()
            val fontMetricsBottom: Int = if (view.getIncludeFontPadding()) fontMetricsInt.bottom else fontMetricsInt.descent
            if (lastBaselineToBottomHeight > Math.abs(fontMetricsBottom)) {
                view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), lastBaselineToBottomHeight - fontMetricsBottom)
            }
        }

        /**
         * Schedules a broadcast to RestartReceiver delayMillis after the current wall-clock time.
         * Request code 300 and the same intent target are also used by cancelRestartAlarm, so both
         * methods resolve to the same PendingIntent. FLAG_UPDATE_CURRENT replaces the extras of
         * any pending one.
         */
        @JvmStatic
        fun scheduleRestartAlarm(service: ForegroundService, delayMillis: Int) {
            val triggerAtMillis = System.currentTimeMillis() + delayMillis
            val intent = Intent(service, RestartReceiver::class.java)
            // From API 31 (S) a mutability flag is required when creating a PendingIntent, so
            // FLAG_MUTABLE is added there.
            val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE) else PendingIntent.FLAG_UPDATE_CURRENT
            val broadcast = PendingIntent.getBroadcast(service, 300, intent, pendingFlags)
            val alarmManager = service.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val canScheduleExact = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                alarmManager.canScheduleExactAlarms()
            } else {
                true
            }
            // An alarm clock is used only on API 31 and above with exact-alarm permission. Every
            // other case uses an inexact RTC_WAKEUP alarm, including all older versions, where
            // canScheduleExact is simply true.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && canScheduleExact) {
                alarmManager.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAtMillis, broadcast), broadcast)
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, broadcast)
            }
        }

        /**
         * Runs block with receiver first and scope second. A thrown exception is turned into a
         * FailedCompletion instead of propagating. A suspended block returns the suspension marker
         * untouched. Otherwise the result is passed to scope.makeCompletingOnce, and the returned
         * state decides the outcome.
         */
        @JvmStatic
        fun invokeSuspendBlock(scope: ScopedJob, receiver: ScopedJob, block: (ScopedJob, ScopedJob) -> Any?): Any? {
            val result: Any? = try {
                block(receiver, scope)
            } catch (th: Throwable) {
                FailedCompletion(th, false)
            }
            if (result === COROUTINE_SUSPENDED) {
                return COROUTINE_SUSPENDED
            }
            val state = scope.makeCompletingOnce(result)
            // While children are still running, the caller is suspended rather than given a value.
            if (state === JobStates.COMPLETING_WAITING_CHILDREN) {
                return COROUTINE_SUSPENDED
            }
            // A failed completion, including one built from the block's own exception above, is
            // rethrown as its cause.
            if (state is FailedCompletion) {
                throw state.cause
            }
            return JobStates.unboxState(state)
        }

        /**
         * Unwraps a stored Failure by throwing its exception; any other value, null included,
         * passes silently.
         */
        @JvmStatic
        fun throwIfFailure(value: Any?): Unit {
            if (value is Failure) {
                throw value.exception
            }
        }

        /**
         * Converts a wrapping 32-bit clock value to microseconds after baseTimeUs. The difference
         * is masked to 32 bits, then scaled by 1,000,000 / clockRate and rounded down. With a
         * clockRate of 90000, a difference of 90000 adds 1,000,000 µs. When timestamp is 5 and
         * firstTimestamp is 4294967295, the masked difference is 6, not a negative value.
         */
        @JvmStatic
        fun convertTimestamp(baseTimeUs: Long, timestamp: Long, firstTimestamp: Long, clockRate: Int): Long {
            return baseTimeUs + MediaUtil.scaleLargeValue(timestamp - firstTimestamp and 4294967295L, 1000000L, clockRate.toLong(), RoundingMode.DOWN)
        }

        /**
         * Wraps only on API 27 (O_MR1) and below, and only a non-null callback not already
         * wrapped, so repeated calls never nest wrappers. Newer APIs and null get the callback
         * back as is.
         */
        @JvmStatic
        fun wrapActionModeCallback(callback: ActionMode.Callback?, view: TextView): ActionMode.Callback? {
            return if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1 || callback is ActionModeCallbackWrapper || callback == null) callback else ActionModeCallbackWrapper(callback, view)
        }

        /**
         * XORs length bytes read from the current positions of left and right and writes them at
         * output's position. All three buffers advance by length. The check runs first, so a
         * too-short buffer throws before any byte is written.
         */
        @JvmStatic
        fun xorBuffers(output: ByteBuffer, left: ByteBuffer, right: ByteBuffer, length: Int): Unit {
            if (length < 0 || left.remaining() < length || right.remaining() < length || output.remaining() < length) {
                throw IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.")
            }
            for (index in 0 until length) {
                output.put((left.get().toInt() xor right.get().toInt()).toByte())
            }
        }

        /**
         * Returns a new array where element i is x[offset + i] XOR y[i]. The check requires offset
         * + length ≤ x.size and length ≤ y.size. For example, x of size 10, offset 4 and length 6
         * passes, but length 7 throws.
         */
        @JvmStatic
        fun xorBytesAt(x: ByteArray, offset: Int, y: ByteArray, length: Int): ByteArray {
            if (length < 0 || x.size - length < offset || y.size - length < 0) {
                throw IllegalArgumentException("That combination of buffers, offsets and length to xor result in out-of-bond accesses.")
            }
            val result = ByteArray(length)
            for (index in 0 until length) {
                result[index] = (x[index + offset].toInt() xor y[index].toInt()).toByte()
            }
            return result
        }

        /**
         * Requires equal sizes and XORs whole arrays. Two empty arrays give an empty result.
         */
        @JvmStatic
        fun xorBytes(x: ByteArray, y: ByteArray): ByteArray {
            if (x.size != y.size) {
                throw IllegalArgumentException("The lengths of x and y should match.")
            }
            return xorBytesAt(x, 0, y, x.size)
        }

        /**
         * cleanUps is handed to a CollectingBlock run by runner. Whatever that list holds after
         * runBlock returns is then run in list order.
         */
        @JvmStatic
        suspend fun runAndCleanUp(list: List<Any?>?, runner: BlockRunner): Any? {
            val cleanUps = ArrayList<suspend () -> Unit>()
            runner.runBlock(CollectingBlock(list, cleanUps, null))
            // Every clean-up runs; the first failure is thrown with the later ones suppressed
            var failure: Throwable? = null
            for (cleanUp in cleanUps) {
                try {
                    cleanUp()
                } catch (th: Throwable) {
                    if (failure == null) {
                        failure = th
                    } else {
                        failure.addSuppressed(th)
                    }
                }
            }
            if (failure != null) {
                throw failure
            }
            return Unit
        }

        /**
         * Before setting span, removes spans of the same class covering exactly start..end with
         * EXCLUSIVE_EXCLUSIVE flags, so repeated calls do not stack duplicates. Same-class spans
         * with other bounds or flags stay.
         */
        @JvmStatic
        fun replaceSpan(spannableStringBuilder: SpannableStringBuilder, span: Any, start: Int, end: Int): Unit {
            for (existing in spannableStringBuilder.getSpans(start, end, span.javaClass)) {
                if (spannableStringBuilder.getSpanStart(existing) == start && spannableStringBuilder.getSpanEnd(existing) == end && spannableStringBuilder.getSpanFlags(existing) == Spanned.SPAN_EXCLUSIVE_EXCLUSIVE) {
                    spannableStringBuilder.removeSpan(existing)
                }
            }
            spannableStringBuilder.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        /**
         * Resolves the range's reference against baseUri for the request URI. When the
         * representation has no cache key, the key becomes the reference resolved against its
         * first base URL instead. Start and length come straight from the range.
         */
        @JvmStatic
        fun createDataSpec(representation: StreamRepresentation, baseUri: String, range: UriRange, flags: Int): DataRequest {
            val uri: Uri = UriResolver.resolveToUri(baseUri, range.referenceUri)
            val start: Long = range.start
            val length: Long = range.length
            var cacheKey: String? = representation.getCacheKey()
            if (cacheKey == null) {
                cacheKey = UriResolver.resolveToUri((representation.baseUrls[0] as StreamBaseUrl).url, range.referenceUri).toString()
            }
            // Throws if resolution produced no URI, before a request is built.
            Checks.checkStateNotNull(uri, "The uri must be set.")
            return DataRequest(uri, 1, null, FrozenMap.EMPTY, start, length, cacheKey, flags)
        }

        /**
         * Builds the same broadcast PendingIntent as scheduleRestartAlarm (request code 300,
         * RestartReceiver) so the alarm manager matches and cancels that alarm.
         * FLAG_CANCEL_CURRENT also discards the existing PendingIntent.
         */
        @JvmStatic
        fun cancelRestartAlarm(service: ForegroundService): Unit {
            val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) (PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_MUTABLE) else PendingIntent.FLAG_CANCEL_CURRENT
            val broadcast = PendingIntent.getBroadcast(service, 300, Intent(service, RestartReceiver::class.java), pendingFlags)
            (service.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(broadcast)
        }

        /**
         * Behaves like try-with-resources closing. With no pending cause, a close failure
         * propagates. With a cause, a close failure is attached to it as suppressed, so the
         * original exception stays primary. A null closeable does nothing.
         */
        @JvmStatic
        fun closeSuppressing(closeable: Closeable?, cause: Throwable?) {
            if (closeable != null) {
                if (cause == null) {
                    closeable.close()
                    return
                }
                try {
                    closeable.close()
                } catch (th: Throwable) {
                    cause.addSuppressed(th)
                }
            }
        }

        /**
         * Only IOException from close is swallowed; any other exception still propagates.
         */
        @JvmStatic
        fun closeQuietly(source: ReadableSource?) {
            try {
                if (source != null) {
                    source.close()
                }
            } catch (ioe: IOException) {
                // ignore
            }
        }

        /**
         * Sizes the result in a first pass, then copies each array in argument order. No arguments
         * give an empty array.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun concatByteArrays(vararg byteArrays: ByteArray): ByteArray {
            var sumLength = 0
            for (array in byteArrays) {
                // Checks before adding so the int sum cannot wrap. Two arrays of 1073741824 bytes
                // throw, because 1073741824 > 2147483647 - 1073741824.
                if (sumLength > Integer.MAX_VALUE - array.size) {
                    throw GeneralSecurityException("exceeded size limit")
                }
                sumLength += array.size
            }
            val result = ByteArray(sumLength)
            var currentLength = 0
            for (array in byteArrays) {
                System.arraycopy(array, 0, result, currentLength, array.size)
                currentLength += array.size
            }
            return result
        }

        /**
         * The software CMAC is keyed first and returned whenever the provider route fails. On
         * success, both implementations keyed with the same bytes are combined in a Composite
         * together with 11.
         */
        @JvmStatic
        @Throws(GeneralSecurityException::class)
        fun createAesCmacWithFallback(macKey: MacKey): MacPrimitive {
            val keyData = macKey.keyData
            val fallback = SoftwareCmac((keyData.value as SecretBytes).toByteArray())
            return try {
                // Try Conscrypt first
                val provider = ConscryptLoader.loadProvider()
                    ?: throw GeneralSecurityException("Conscrypt not available")

                // Only probes that the provider supports the algorithm. An unsupported algorithm
                // throws a GeneralSecurityException subclass, which selects the fallback.
                Mac.getInstance("AESCMAC", provider)
                val conscryptMac = Composite((keyData.value as SecretBytes).toByteArray(), provider)
                Composite(11, fallback, conscryptMac)
            } catch (e: GeneralSecurityException) {
                fallback
            }
        }

        /**
         * Copies every string entry, each to "<key>_BACKUP" in the same preferences. Data entries
         * must contain namePart, and key entries are copied regardless of name. Existing "_BACKUP"
         * keys are skipped so copies are never copied again. The originals stay in place.
         */
        @JvmStatic
        fun backupEncryptedData(dataPreferences: SharedPreferences, keyPreferences: SharedPreferences, sources: Composite, options: StorageOptions, namePart: String) {
            val config = sources.first as SharedPreferences
            var status = config.getString("FlutterSecureStorageBackupStatus", null)
            // The status may live in either source, with the first source checked before the
            // second.
            if (status == null) {
                status = (sources.second as SharedPreferences).getString("FlutterSecureStorageBackupStatus", null)
            }
            if ("complete".equals(status) || "deleted".equals(status)) {
                Log.d("MigrationBackup", "Backup already exists (status: $status), skipping")
                return
            }
            // A "started" status means an earlier run stopped between its two status writes, so
            // partial copies are removed before starting over.
            if ("started".equals(status)) {
                Log.w("MigrationBackup", "Found incomplete backup (status: started), deleting and restarting")
                deleteBackupEntries(dataPreferences, keyPreferences, namePart)
            }
            Log.i("MigrationBackup", "Starting backup creation (rename operation)...")
            // With trackStatus on, "started" is written before copying and "complete" after both
            // commits. A crash or a failed commit therefore leaves "started", and the next call
            // cleans up and retries.
            if (options.trackStatus) {
                config.edit().putString("FlutterSecureStorageBackupStatus", "started").commit()
            }
            var edit = dataPreferences.edit()
            var dataCount = 0
            for ((key, value) in dataPreferences.all) {
                if (value is String && key.contains(namePart) && !key.endsWith("_BACKUP")) {
                    edit.putString("${key}_BACKUP", value)
                    dataCount++
                }
            }
            // commit is synchronous. A false result aborts before the key copies are made and
            // before the status reaches "complete".
            if (!edit.commit()) {
                throw RuntimeException("Failed to copy encrypted data to backup")
            }
            edit = keyPreferences.edit()
            var keyCount = 0
            for ((key, value) in keyPreferences.all) {
                if (value is String && !key.endsWith("_BACKUP")) {
                    edit.putString("${key}_BACKUP", value)
                    keyCount++
                }
            }
            if (!edit.commit()) {
                throw RuntimeException("Failed to copy wrapped keys to backup")
            }
            if (options.trackStatus) {
                config.edit().putString("FlutterSecureStorageBackupStatus", "complete").commit()
            }
            Log.i("MigrationBackup", "Backup complete: " + dataCount + " data items, " + keyCount + " wrapped keys, 0 ESP items - originals preserved until migration succeeds")
        }

        @JvmStatic
        fun createFailure(exception: Throwable): Failure {
            return Failure(exception)
        }

        /**
         * Removing the status key as well as the copies means the next backupEncryptedData sees no
         * status and builds a fresh backup.
         */
        @JvmStatic
        fun deleteBackupData(dataPreferences: SharedPreferences, keyPreferences: SharedPreferences, sources: Composite, namePart: String) {
            deleteBackupEntries(dataPreferences, keyPreferences, namePart)
            (sources.first as SharedPreferences).edit().remove("FlutterSecureStorageBackupStatus").commit()
            Log.d("MigrationBackup", "Backup deleted and status key removed")
        }

        /**
         * On the data side, removes "_BACKUP" keys that contain namePart. On the key side, removes
         * every "_BACKUP" key. Each preferences file is committed separately and logged only when
         * something was removed.
         */
        @JvmStatic
        fun deleteBackupEntries(dataPreferences: SharedPreferences, keyPreferences: SharedPreferences, namePart: String) {
            var edit = dataPreferences.edit()
            var dataCount = 0
            for ((key) in dataPreferences.all) {
                if (key.endsWith("_BACKUP") && key.contains(namePart)) {
                    edit.remove(key)
                    dataCount++
                }
            }
            edit.commit()
            edit = keyPreferences.edit()
            var keyCount = 0
            for ((key) in keyPreferences.all) {
                if (key.endsWith("_BACKUP")) {
                    edit.remove(key)
                    keyCount++
                }
            }
            edit.commit()
            if (dataCount > 0 || keyCount > 0) {
                Log.d("MigrationBackup", "Deleted " + dataCount + " data _BACKUP entries, " + keyCount + " key _BACKUP entries, 0 ESP _BACKUP entries")
            }
        }

        /**
         * Removes "_MIGRATED" keys containing namePart from the first source only; the second
         * source is left unchanged.
         */
        @JvmStatic
        fun deleteMigratedMarkers(sources: Composite, namePart: String) {
            val config = sources.first as SharedPreferences
            val edit = config.edit()
            var deletedCount = 0
            for ((key) in config.all) {
                if (key.endsWith("_MIGRATED") && key.contains(namePart)) {
                    edit.remove(key)
                    deletedCount++
                }
            }
            edit.commit()
            if (deletedCount > 0) {
                Log.d("MigrationBackup", "Deleted $deletedCount _MIGRATED marker entries from configSource")
            }
        }

        /**
         * Deletes original data entries containing namePart unless "<key>_MIGRATED" exists in
         * either source. A key "a_x" with "a_x_MIGRATED" in the second source is kept. Backup
         * copies are never touched.
         */
        @JvmStatic
        fun deleteOriginalEntries(dataPreferences: SharedPreferences, keyPreferences: SharedPreferences, sources: Composite, namePart: String) {
            var deletedCount = 0
            var skippedCount = 0
            val edit1 = dataPreferences.edit()
            for ((key) in dataPreferences.all) {
                if (!key.endsWith("_BACKUP") && key.contains(namePart)) {
                    val migratedKey = "${key}_MIGRATED"
                    if ((sources.first as SharedPreferences).contains(migratedKey) || (sources.second as SharedPreferences).contains(migratedKey)) {
                        Log.d("MigrationBackup", "Preserving already-migrated key in dataSource: $key")
                        skippedCount++
                    } else {
                        edit1.remove(key)
                        deletedCount++
                    }
                }
            }
            edit1.commit()
            var keyCount = 0
            // Original key entries are removed only when the first source has no "_MIGRATED"
            // marker for namePart. If any entry has been migrated, every key original is kept,
            // since the per-entry check above cannot apply to keys.
            if (!hasMigrationMarker(sources, namePart)) {
                val edit2 = keyPreferences.edit()
                for ((key) in keyPreferences.all) {
                    if (!key.endsWith("_BACKUP")) {
                        edit2.remove(key)
                        keyCount++
                    }
                }
                edit2.commit()
            } else {
                Log.d("MigrationBackup", "Preserving keyStorage originals (new wrapped AES key) — already-migrated keys exist")
            }
            Log.d("MigrationBackup", "Deleted $deletedCount original data entries (preserved $skippedCount already-migrated), $keyCount original key entries")
        }

        /**
         * Renders bytes as a quoted-string body. Common control characters, quotes and backslash
         * get letter escapes, and printable ASCII from 32 to 126 is copied. Every other byte
         * becomes a backslash and three octal digits.
         */
        @JvmStatic
        fun escapeBytes(input: ByteString): String {
            val sb = StringBuilder(input.size())
            for (i in 0 until input.size()) {
                val byteAt = input.byteAt(i)
                when (byteAt.toInt()) {
                    7 -> sb.append("\\a")
                    8 -> sb.append("\\b")
                    9 -> sb.append("\\t")
                    10 -> sb.append("\\n")
                    11 -> sb.append("\\v")
                    12 -> sb.append("\\f")
                    13 -> sb.append("\\r")
                    34 -> sb.append("\\\"")
                    39 -> sb.append("\\'")
                    92 -> sb.append("\\\\")
                    else -> if (byteAt >= 32 && byteAt <= 126) {
                        sb.append(byteAt.toInt().toChar())
                    } else {
                        // Negative bytes stay negative after toInt, and the masks keep only the
                        // low 8 bits. So -1 (0xFF) yields "\377" and 0 yields "\000".
                        sb.append(92.toChar())
                        sb.append(((byteAt.toInt() ushr 6 and 3) + 48).toChar())
                        sb.append(((byteAt.toInt() ushr 3 and 7) + 48).toChar())
                        sb.append(((byteAt.toInt() and 7) + 48).toChar())
                    }
                }
            }
            return sb.toString()
        }

        /**
         * Queries decoders for the normalized AVC MIME type, then any alternative MIME type, in
         * that order. The first codec exposing a non-empty performance-point list decides the
         * result: 2 if a point covers the helper's target, else 1. No such codec, no MIME type or
         * a query failure gives 0. Later codecs are not examined once one decides.
         */
        @JvmStatic
        fun getAvcSupportLevel(secure: Boolean): Int {
            try {
                val formatBuilder = FormatBuilder()
                formatBuilder.sampleMimeType = MimeTypeUtil.normalizeMimeType("video/avc")
                val format = TrackFormat(formatBuilder)
                val mimeType = format.sampleMimeType
                if (mimeType != null) {
                    val decoderInfos: List<*> = CodecLookup.getDecoderInfos(mimeType, secure, false)
                    val alternativeMimeType = CodecLookup.getAlternativeMimeType(format)
                    val alternativeInfos: List<*> = if (alternativeMimeType == null) ArrayFrozenList.EMPTY else CodecLookup.getDecoderInfos(alternativeMimeType, secure, false)
                    val listBuilder = FrozenList.builder()
                    listBuilder.addAll(decoderInfos)
                    listBuilder.addAll(alternativeInfos)
                    val infos = listBuilder.build()
                    for (i in 0 until infos.count) {
                        val codecInfo = infos.get(i) as CodecInfo
                        if (codecInfo.capabilities != null) {
                            val videoCapabilities = codecInfo.capabilities.videoCapabilities
                            if (videoCapabilities != null) {
                                val performancePoints = videoCapabilities.supportedPerformancePoints
                                if (performancePoints != null && !performancePoints.isEmpty()) {
                                    PerformancePointHelper.prepare()
                                    val target = PerformancePointHelper.createTargetPoint()
                                    for (performancePoint in performancePoints) {
                                        if (performancePoint.covers(target)) {
                                            return 2
                                        }
                                    }
                                    return 1
                                }
                            }
                        }
                    }
                }
                return 0
            } catch (e: CodecQueryException) {
                return 0
            }
        }

        /**
         * Returns element only when its key matches; otherwise null.
         */
        @JvmStatic
        fun getContextElement(element: ContextElement, key: ElementKey): ContextElement? {
            if (element.getKey() == key) {
                return element
            }
            return null
        }

        /**
         * Builds an rtp URI from a fixed host string and the port, so port 5004 ends in ":5004".
         * The request starts at position 0 with length -1, an empty header map, no cache key and
         * flags 0.
         */
        @JvmStatic
        fun createRtpDataSpec(port: Int): DataRequest {
            val uri: Uri = Uri.parse("rtp://0.0.0.0:" + port.toString())
            val emptyMap = Collections.emptyMap<String, String>()
            return DataRequest(uri, 1, null, emptyMap, 0, -1, null, 0)
        }

        /**
         * Maps a primitive Java class to its boxed wrapper, for example Int::class (primitive int)
         * to java.lang.Integer and void to Void. Non-primitive classes come back unchanged.
         */
        @JvmStatic
        fun toBoxedClass(kClass: KClass<*>): Class<*> {
            val jClass = (kClass as ClassBasedDeclarationContainer).jClass
            if (jClass.isPrimitive) {
                when (jClass.name) {
                    "boolean" -> return Boolean::class.javaObjectType
                    "char" -> return Char::class.javaObjectType
                    "byte" -> return Byte::class.javaObjectType
                    "short" -> return Short::class.javaObjectType
                    "int" -> return Int::class.javaObjectType
                    "float" -> return Float::class.javaObjectType
                    "long" -> return Long::class.javaObjectType
                    "double" -> return Double::class.javaObjectType
                    "void" -> return Void::class.java
                }
            }
            return jClass
        }
    }

    /**
     * Receiver of every success and error forwarded by this class.
     */
    abstract val delegate: ResultCallback

    /**
     * Rebuilt on each access from the current "sql" and "arguments" options. Either may be null,
     * and a value of another type fails the cast with ClassCastException.
     */
    val rawQuery: QueryCommand
        get() {
            val sql = getOption("sql") as String?
            val arguments = getOption("arguments") as List<*>?
            return QueryCommand(sql, arguments)
        }

    abstract val isInTransaction: Boolean

    /**
     * Forwards unchanged, so the delegate alone decides how results are delivered.
     */
    override fun success(result: Any?) {
        delegate.success(result)
    }

    @Throws(InvalidProtocolBufferException::class)
    abstract fun decodeString(bytes: ByteArray?, index: Int, size: Int): String

    abstract fun bindBlob(obj: String?, bArr: ByteArray?, i: Int, i2: Int): Int

    /**
     * Forwards the value and code unchanged to the delegate.
     */
    override fun error(value: Any?, code: String?) {
       delegate.error(value, code)
    }

    /**
     * Only kind 22 prints the operation, the SQL and the arguments; other kinds use the default
     * object description.
     */
    override fun toString(): String {
        when (kind) {
            22 -> return getOperation() + " " + getOption("sql") + " " + getOption("arguments")
            else -> return super.toString()
        }
    }

    abstract fun getOperation(): String?

    abstract fun getOption(option: String): Any?

    fun isNoResult(): Boolean {
        // Options can be literally any objects.
        val value = getOption("noResult")
        // Only Boolean TRUE counts. A missing option, false, or a string such as "true" all give
        // false.
        return java.lang.Boolean.TRUE == value
    }
}
