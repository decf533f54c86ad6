/*
 * Exercises the static helpers of SqlStatementBase, and one small concrete subclass, under
 * Robolectric. Preferences, the alarm manager, the package manager and the codec list are
 * framework fakes, so the assertions read stored keys, scheduled alarms and started services back.
 * The tests cover separate areas: statement options, secure-storage backup and migration cleanup,
 * the foreground-task stop flag and restart alarm, text-view helpers, coroutine and result
 * helpers, byte escaping and closing, XOR and CMAC helpers, and media streams. The storage test
 * runs its backup, marker, delete and cleanup calls in order on the same preference files. The
 * CMAC test restores the security provider it removes.
 */
package app.util

import android.app.AlarmManager
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import androidx.datastore.preferences.protobuf.ByteString
import callback.ResultCallback
import cmac.SoftwareCmac
import com.pravera.flutter_foreground_task.service.ForegroundService
import common.Composite
import coroutine.ContextElement
import coroutine.ElementKey
import coroutine.EmptyExecutionContext
import datasource.ReadableSource
import job.JobStates
import mac.MacKey
import manifest.StreamBaseUrl
import manifest.StreamRepresentation
import manifest.UriRange
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowMediaCodecList
import scope.ScopedJob
import secret.SecretBytes
import setup.BlockRunner
import storage.StorageOptions
import util.ByteReader
import widget.CompatTextView
import java.io.Closeable
import java.io.IOException
import java.nio.ByteBuffer
import java.security.Security
import android.media.MediaFormat
import kotlin.coroutines.Continuation
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine

@RunWith(RobolectricTestRunner::class)
class SqlStatementBaseTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * A minimal concrete statement whose options come only from the map and whose answers go only
     * to the delegate, so every value asserted below comes from the base class working on those
     * two inputs.
     */
    private class Statement(private val options: Map<String, Any?>, override val delegate: ResultCallback) : SqlStatementBase(22) {
        override val isInTransaction = false
        override fun decodeString(bytes: ByteArray?, index: Int, size: Int) = ""
        override fun bindBlob(obj: String?, bArr: ByteArray?, i: Int, i2: Int) = 0
        override fun getOperation() = "query"
        override fun getOption(option: String) = options[option]
    }

    @Test
    fun statementReadsItsOptionsAndAnswersThroughItsDelegate() {
        val answers = mutableListOf<Any?>()
        val delegate = object : ResultCallback {
            override fun success(result: Any?) { answers.add(result) }
            override fun error(value: Any?, code: String?) { answers.add("$code:$value") }
        }
        // Here "noResult" is the string "true", not a Boolean, which is why isNoResult() stays
        // false for this statement.
        val statement = Statement(mapOf("sql" to "SELECT * FROM t WHERE id = ?", "arguments" to listOf(1), "noResult" to "true"), delegate)
        assertEquals("SELECT * FROM t WHERE id = ?", statement.rawQuery.sql)
        assertEquals(listOf(1), statement.rawQuery.arguments)
        // toString joins the operation, the SQL and the argument list with spaces: "query", the
        // SQL text, then "[1]".
        assertEquals("query SELECT * FROM t WHERE id = ? [1]", statement.toString())
        assertFalse(statement.isNoResult())
        // Only a Boolean true under "noResult" turns the flag on.
        assertTrue(Statement(mapOf("noResult" to true), delegate).isNoResult())
        statement.success(listOf(7))
        // error(value, code) reaches the delegate with value "locked" and code "5", and the
        // recording delegate stores them as "code:value", giving "5:locked".
        statement.error("locked", "5")
        assertEquals(listOf(listOf(7), "5:locked"), answers)
    }

    @Test
    fun secureStorageBackupAndMigrationCleanUp() {
        fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
        // Three entries carry the "a_" prefix and one does not, so the tests can tell prefixed
        // handling from everything else.
        val data = prefs("data").apply { edit().putString("a_1", "v1").putString("a_2", "v2").putString("a_3", "v3").putString("b_1", "x").commit() }
        val keys = prefs("keys").apply { edit().putString("k1", "w1").putString("k2", "w2").commit() }
        val config = prefs("config")
        val sources = Composite(config, prefs("other"))
        // With tracking on, each prefixed data entry and each key entry gets a "_BACKUP" copy. Key
        // entries are copied whatever their names, b_1 gets no copy, and the backup status in
        // config becomes "complete".
        SqlStatementBase.backupEncryptedData(data, keys, sources, StorageOptions(true), "a_")
        assertEquals(setOf("a_1", "a_2", "a_3", "b_1", "a_1_BACKUP", "a_2_BACKUP", "a_3_BACKUP"), data.all.keys)
        assertEquals("v2", data.getString("a_2_BACKUP", null))
        assertEquals(setOf("k1", "k2", "k1_BACKUP", "k2_BACKUP"), keys.all.keys)
        assertEquals("complete", config.getString("FlutterSecureStorageBackupStatus", null))
        data.edit().putString("a_4", "v4").commit()
        // A "complete" status makes this second call do nothing, so a_4, added after the first
        // backup, never gets a copy.
        SqlStatementBase.backupEncryptedData(data, keys, sources, StorageOptions(true), "a_")
        assertFalse("a completed backup is not made again", data.contains("a_4_BACKUP"))

        // A "_MIGRATED" marker for one prefixed entry, stored in config, is enough for
        // hasMigrationMarker to report true.
        config.edit().putString("a_1_MIGRATED", "y").commit()
        assertTrue(SqlStatementBase.hasMigrationMarker(sources, "a_"))
        // Deleting originals removes a_2 and a_3 but keeps a_1, which has a migrated marker. The
        // backups and the unprefixed b_1 stay in data, and all four key entries stay.
        SqlStatementBase.deleteOriginalEntries(data, keys, sources, "a_")
        assertEquals(setOf("a_1", "b_1", "a_1_BACKUP", "a_2_BACKUP", "a_3_BACKUP"), data.all.keys)
        assertEquals("keys stay while a key is migrated", 4, keys.all.size)
        // Deleting the markers clears the one written above, so no source reports a migration
        // afterwards.
        SqlStatementBase.deleteMigratedMarkers(sources, "a_")
        assertFalse(SqlStatementBase.hasMigrationMarker(sources, "a_"))
        // Cleanup removes every "_BACKUP" copy from both stores and deletes the status key, so a
        // later backup starts from scratch.
        SqlStatementBase.deleteBackupData(data, keys, sources, "a_")
        assertEquals(setOf("a_1", "b_1"), data.all.keys)
        assertEquals(setOf("k1", "k2"), keys.all.keys)
        assertFalse(config.contains("FlutterSecureStorageBackupStatus"))

        // An interrupted backup is restarted; without tracking no status is written.
        config.edit().putString("FlutterSecureStorageBackupStatus", "started").commit()
        // A leftover copy whose original entry no longer exists.
        data.edit().putString("a_9_BACKUP", "stale").commit()
        // On the restart the stale a_9 copy is removed, and a_1, the only prefixed entry left, is
        // the only entry copied again.
        SqlStatementBase.backupEncryptedData(data, keys, sources, StorageOptions(false), "a_")
        assertEquals(setOf("a_1", "b_1", "a_1_BACKUP"), data.all.keys)
        assertEquals("started", config.getString("FlutterSecureStorageBackupStatus", null))
    }

    @Test
    fun foregroundTaskStopFlagAndRestartAlarm() {
        // isStopWithTask reads the "stopWithTask" Boolean from this preferences file. While the
        // service is declared, an absent key reads as false.
        val options = app.getSharedPreferences("com.pravera.flutter_foreground_task.prefs.FOREGROUND_TASK_OPTIONS", Context.MODE_PRIVATE)
        options.edit().putBoolean("stopWithTask", true).commit()
        assertTrue(SqlStatementBase.isStopWithTask(app))
        options.edit().remove("stopWithTask").commit()
        assertFalse(SqlStatementBase.isStopWithTask(app))

        val service = Robolectric.setupService(ForegroundService::class.java)
        val before = System.currentTimeMillis()
        // The delay is measured from wall-clock time, so the trigger must fall between the delay
        // and the delay plus one second, which covers the time the test itself takes.
        SqlStatementBase.scheduleRestartAlarm(service, 5000)
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        val alarm = alarms.scheduledAlarms.single()
        assertTrue(alarm.triggerAtMs - before in 5000..6000)
        // Firing the alarm's pending operation and idling the main looper starts
        // ForegroundService, which shows what the alarm targets.
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ComponentName(app, ForegroundService::class.java), shadowOf(app).nextStartedService.component)
        // Cancelling removes the one scheduled alarm, leaving none.
        SqlStatementBase.cancelRestartAlarm(service)
        assertEquals(0, alarms.scheduledAlarms.size)

        // Once the service is removed from the package manager, isStopWithTask returns true even
        // though the preference is absent.
        shadowOf(app.packageManager).removeService(ComponentName(app, ForegroundService::class.java))
        assertTrue("an unknown service stops with the task", SqlStatementBase.isStopWithTask(app))
    }

    @Test
    fun textCompatHelpers() {
        val view = CompatTextView(app)
        // The layout params copy the break strategy and text direction from the view's own text
        // metrics params.
        val params = SqlStatementBase.buildTextLayoutParams(view)
        assertEquals(view.textMetricsParams.breakStrategy, params.breakStrategy)
        assertEquals(view.textMetricsParams.textDirection, params.textDirection)
        // Setting the first baseline to 40 shows up directly as firstBaselineToTopHeight.
        SqlStatementBase.setFirstBaselineTopPadding(view, 40)
        assertEquals(40, view.firstBaselineToTopHeight)
        SqlStatementBase.setLastBaselineBottomPadding(view, 40)
        // The bottom padding is derived from the font: padding plus the font's bottom (with font
        // padding) or descent (without) must add back up to the requested 40.
        assertEquals(40, view.paddingBottom + view.paint.fontMetricsInt.let { if (view.includeFontPadding) it.bottom else it.descent })
        // Negative distances are rejected with IllegalArgumentException by both setters.
        assertThrows(IllegalArgumentException::class.java) { SqlStatementBase.setFirstBaselineTopPadding(view, -1) }
        assertThrows(IllegalArgumentException::class.java) { SqlStatementBase.setLastBaselineBottomPadding(view, -1) }

        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu?) = true
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = true
            override fun onDestroyActionMode(mode: ActionMode?) {}
        }
        // For this callback the wrapper returns the same instance, and a null callback stays null.
        assertSame(callback, SqlStatementBase.wrapActionModeCallback(callback, view))
        assertNull(SqlStatementBase.wrapActionModeCallback(null, view))

        val text = SpannableStringBuilder("hello world")
        val old = StyleSpan(1)
        val elsewhere = StyleSpan(1)
        text.setSpan(old, 0, 5, 33)
        text.setSpan(elsewhere, 6, 11, 33)
        val new = StyleSpan(2)
        // replaceSpan removes the span over exactly 0..5 and attaches the new one there, while the
        // span on 6..11 is left alone.
        SqlStatementBase.replaceSpan(text, new, 0, 5)
        assertEquals(setOf(new, elsewhere), text.getSpans(0, 11, StyleSpan::class.java).toSet())

        // Content sizing is off until the application meta-data sets the flag, which the next step
        // does through the package manager fake.
        assertFalse(SqlStatementBase.isContentSizingEnabled(app))
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData =
            Bundle().apply { putBoolean("io.flutter.embedding.android.EnableContentSizing", true) }
        assertTrue(SqlStatementBase.isContentSizingEnabled(app))
    }

    @Test
    fun coroutineAndResultHelpers() {
        val key = object : ElementKey {}
        val element = object : ContextElement { override fun getKey() = key }
        // Removing the element's own key from a one-element context leaves the empty context, and
        // removing any other key returns the element unchanged.
        assertSame(EmptyExecutionContext.INSTANCE, SqlStatementBase.removeContextKey(element, key))
        assertSame(element, SqlStatementBase.removeContextKey(element, object : ElementKey {}))
        // Lookup returns the element for its own key and null for any other key.
        assertSame(element, SqlStatementBase.getContextElement(element, key))
        assertNull(SqlStatementBase.getContextElement(element, object : ElementKey {}))

        val job = ScopedJob()
        // A block that returns a value completes the job with that value, so the job's second
        // completion attempt throws IllegalStateException.
        assertEquals(5, SqlStatementBase.invokeSuspendBlock(job, job) { _, _ -> 5 })
        assertThrows("a job completes once", IllegalStateException::class.java) { job.makeCompletingOnce(6) }
        val failure = IOException("boom")
        // An exception thrown by the block comes back out as the very same instance.
        assertSame(failure, assertThrows(IOException::class.java) { SqlStatementBase.invokeSuspendBlock(ScopedJob(), ScopedJob()) { _, _ -> throw failure } })
        val suspended = ScopedJob()
        // COROUTINE_SUSPENDED passes through and leaves the job incomplete, so a later completion
        // still succeeds and returns 1.
        assertSame(COROUTINE_SUSPENDED, SqlStatementBase.invokeSuspendBlock(suspended, suspended) { _, _ -> COROUTINE_SUSPENDED })
        assertEquals("not completed while suspended", 1, suspended.makeCompletingOnce(1))
        // A block that returns COMPLETING_WAITING_CHILDREN also yields COROUTINE_SUSPENDED.
        assertSame(COROUTINE_SUSPENDED, SqlStatementBase.invokeSuspendBlock(ScopedJob(), ScopedJob()) { _, _ -> JobStates.COMPLETING_WAITING_CHILDREN })

        val ran = mutableListOf<Int>()
        // Three cleanup steps; the first and the third throw.
        val cleanUps = listOf<suspend () -> Unit>({ ran.add(1); throw IOException("first") }, { ran.add(2) }, { ran.add(3); throw IllegalStateException("third") })
        var outcome: Result<Any?>? = null
        // runAndCleanUp is a suspend call, so it runs inside a started coroutine whose
        // continuation captures the final outcome.
        suspend { SqlStatementBase.runAndCleanUp(cleanUps, BlockRunner()) }.startCoroutine(Continuation(EmptyCoroutineContext) { outcome = it })
        val thrown = outcome!!.exceptionOrNull()!!
        // Every cleanup runs despite the failures. The first exception is the one thrown, and the
        // later one is attached to it as suppressed.
        assertEquals(listOf(1, 2, 3), ran)
        assertEquals("first", thrown.message)
        assertEquals(listOf("third"), thrown.suppressed.map { it.message })

        // createFailure wraps an exception so that throwIfFailure rethrows that same instance; a
        // plain value passes through without throwing.
        assertSame(failure, assertThrows(IOException::class.java) { SqlStatementBase.throwIfFailure(SqlStatementBase.createFailure(failure)) })
        SqlStatementBase.throwIfFailure("value")
        assertEquals(listOf("x"), SqlStatementBase.toSingletonList("x"))
        // toBoxedClass maps Kotlin Int to java.lang.Integer, and a reference type maps to its Java
        // class.
        assertEquals(Integer::class.java, SqlStatementBase.toBoxedClass(Int::class))
        assertEquals(String::class.java, SqlStatementBase.toBoxedClass(String::class))
    }

    @Test
    fun bytesAndClosing() {
        // Printable ASCII is kept and newline and quote get a backslash escape. Other bytes become
        // three-digit octal: 1 becomes \001, and -1 (0xFF) becomes \377.
        assertEquals("a\\n\\001\\\"\\377", SqlStatementBase.escapeBytes(ByteString.copyFrom(byteArrayOf(97, 10, 1, 34, -1))))
        // Only bytes that are not UTF-8 continuation bytes count as boundaries: ASCII 0x61 and
        // lead byte 0xC0 (-64) are boundaries, while 0x80 (-128) and 0xBF (-65) are not.
        assertEquals(listOf(true, false, false, true), listOf<Byte>(0x61, -128, -65, -64).map { SqlStatementBase.isUtf8Boundary(it) })

        val failing = Closeable { throw IOException("close") }
        val cause = RuntimeException("cause")
        // When another exception is already in flight, the close failure is added to it as
        // suppressed instead of being thrown.
        SqlStatementBase.closeSuppressing(failing, cause)
        assertEquals(listOf("close"), cause.suppressed.map { it.message })
        // With no pending cause the close failure propagates, and a null closeable is ignored.
        assertThrows(IOException::class.java) { SqlStatementBase.closeSuppressing(failing, null) }
        SqlStatementBase.closeSuppressing(null, null)
        // closeQuietly swallows the IOException from close and accepts null.
        SqlStatementBase.closeQuietly(object : ReadableSource { override fun close() = throw IOException("quiet") })
        SqlStatementBase.closeQuietly(null)
    }

    @Test
    fun byteCryptoHelpers() {
        // XOR byte by byte: 1^4=5, 2^7=5, 3^2=1, 4^4=0.
        assertArrayEquals(byteArrayOf(5, 5, 1, 0), SqlStatementBase.xorBytes(byteArrayOf(1, 2, 3, 4), byteArrayOf(4, 7, 2, 4)))
        // Two bytes are XORed starting at offset 1 of the first array: 2^1=3 and 3^1=2.
        assertArrayEquals(byteArrayOf(3, 2), SqlStatementBase.xorBytesAt(byteArrayOf(1, 2, 3), 1, byteArrayOf(1, 1), 2))
        val out = ByteBuffer.allocate(2)
        // 1^3=2 and 2^3=1 are written into the output buffer.
        SqlStatementBase.xorBuffers(out, ByteBuffer.wrap(byteArrayOf(1, 2)), ByteBuffer.wrap(byteArrayOf(3, 3)), 2)
        assertArrayEquals(byteArrayOf(2, 1), out.array())
        assertArrayEquals(byteArrayOf(1, 2, 3), SqlStatementBase.concatByteArrays(byteArrayOf(1), byteArrayOf(), byteArrayOf(2, 3)))
        // Each call overruns a bound and throws IllegalArgumentException: unequal lengths, an
        // offset of 2 plus a length of 2 past a 3-byte array, and an output buffer smaller than
        // the count.
        for (outOfBounds in listOf(
            { SqlStatementBase.xorBytes(ByteArray(4), ByteArray(3)) },
            { SqlStatementBase.xorBytesAt(ByteArray(3), 2, ByteArray(2), 2) },
            { SqlStatementBase.xorBuffers(ByteBuffer.allocate(1), ByteBuffer.allocate(2), ByteBuffer.allocate(2), 2) },
        )) assertThrows(IllegalArgumentException::class.java) { outOfBounds() }

        val key = ByteArray(16) { it.toByte() }
        // With the Conscrypt provider installed, the result is a Composite of kind 11 that pairs a
        // software CMAC with a provider-backed MAC, and both hold the raw key bytes.
        val paired = SqlStatementBase.createAesCmacWithFallback(MacKey(MacKey.KeyData(SecretBytes(key)))) as Composite
        assertEquals(11, paired.kind)
        assertArrayEquals(key, (paired.first as SoftwareCmac).key)
        val providerMac = paired.second as Composite
        assertArrayEquals(key, providerMac.first as ByteArray)
        // The provider-backed half keeps the installed Conscrypt provider object itself.
        val conscrypt = Security.getProvider("Conscrypt")
        assertSame(conscrypt, providerMac.second)
        // Without Conscrypt only the software CMAC is returned. The finally block puts the
        // provider back at the most preferred position, so later tests still have it.
        Security.removeProvider("Conscrypt")
        try {
            val fallback = SqlStatementBase.createAesCmacWithFallback(MacKey(MacKey.KeyData(SecretBytes(key))))
            assertArrayEquals(key, (fallback as SoftwareCmac).key)
        } finally {
            Security.insertProviderAt(conscrypt, 1)
        }
    }

    @Test
    fun mediaStreamHelpers() {
        val pcrBase = 180000L
        // The PCR base is packed big-endian across five bytes by the shifts 25, 17, 9 and 1, and
        // its lowest bit goes into the top bit of the fifth byte.
        val packet = ByteArray(188).also {
            byteArrayOf(0x47, 0x01, 0x00, 0x30, 0x07, 0x10, (pcrBase shr 25).toByte(), (pcrBase shr 17).toByte(),
                (pcrBase shr 9).toByte(), (pcrBase shr 1).toByte(), ((pcrBase and 1) shl 7).toByte()).copyInto(it)
        }
        // Reading with the packet's PID 0x100 recovers the base. Any other PID returns
        // Long.MIN_VALUE + 1 instead.
        assertEquals(pcrBase, SqlStatementBase.readPcrTimestamp(ByteReader(packet), 0, 0x100))
        assertEquals(-9223372036854775807L, SqlStatementBase.readPcrTimestamp(ByteReader(packet), 0, 0x101))
        // (190000 - 100000) * 1000000 / 90000 = 1000000, plus the first argument, 1000, gives
        // 1001000.
        assertEquals(1001000L, SqlStatementBase.convertTimestamp(1000, 190000, 100000, 90000))
        // The tick difference is taken modulo 2^32: 5 - (2^32 - 89995) wraps to 90000, which again
        // scales to 1000000.
        assertEquals("wraps at 2^32", 1000000L, SqlStatementBase.convertTimestamp(0, 5, 4294967296L - 89995, 90000))

        val base = "https://cdn.example/a/b/"
        // The segment URI is resolved against the base URL and, since the representation has no
        // key, also becomes the key. Position 100, length 50 and flags 2 pass through unchanged.
        val spec = SqlStatementBase.createDataSpec(StreamRepresentation(listOf(StreamBaseUrl(base)), null), base, UriRange("seg1.m4s", 100, 50), 2)
        assertEquals(listOf("https://cdn.example/a/b/seg1.m4s", "https://cdn.example/a/b/seg1.m4s", 100L, 50L, 2),
            listOf(spec.uri.toString(), spec.key, spec.position, spec.length, spec.flags))
        // A key given by the representation wins over the resolved URI.
        assertEquals("k", SqlStatementBase.createDataSpec(StreamRepresentation(listOf(), "k"), base, UriRange("s", 0, -1), 0).key)
        // An RTP spec carries the port in an rtp URI and an open-ended range: position 0, length
        // -1.
        val rtp = SqlStatementBase.createRtpDataSpec(5004)
        assertEquals(listOf("rtp", 5004, 0L, -1L), listOf(rtp.uri.scheme, rtp.uri.port, rtp.position, rtp.length))

        // Registers one AVC decoder whose format has a 1920x1080 performance point of 60-60 and
        // color format 21.
        val format = MediaFormat.createVideoFormat("video/avc", 1920, 1080).apply { setString("performance-point-1920x1080-range", "60-60") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc.decoder").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setColorFormats(intArrayOf(21)).build()).build())
        // With that decoder the non-secure query returns 2, and the secure query finds no decoder
        // and returns 0.
        assertEquals(2, SqlStatementBase.getAvcSupportLevel(false))
        assertEquals("no secure AVC decoder", 0, SqlStatementBase.getAvcSupportLevel(true))
    }
}
