/*
 * Calls UsbPrinterPlugin in roles unrelated to printing: as a builder of AES-CTR-HMAC parameters
 * with size checks, as a lookup of tint lists by resource id and theme, as a helper that sets
 * colour filters on drawables, and as a finder of the current media period with a map of timelines
 * per selection. In each test the plugin's fields executor, pendingPermissionResult, variant and
 * tagSize are set to whatever that role reads, so the same field holds a hash type, an int array
 * or a period selection. Every test builds its own plugin; only the tint test needs an activity,
 * for its resources and theme.
 */
package usbprinter

import android.content.ContextWrapper
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.GradientDrawable
import mediasource.PeriodSelection
import media.Timeline
import media.TimelinePeriod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import playback.PlayerImpl
import prinetec.kiosk.bridge.MainActivity
import java.security.GeneralSecurityException
import java.security.InvalidAlgorithmParameterException

@RunWith(RobolectricTestRunner::class)
class UsbPrinterPluginRolesTest {
    /**
     * In a state set, -enabled means "not enabled", which selects the disabled colours.
     */
    private val enabled = android.R.attr.state_enabled

    @Test
    fun aesCtrHmacParametersAreCheckedThenBuilt() {
        // The assertion below shows which field is read for what: pendingPermissionResult becomes
        // the HMAC hash type and variant the variant.
        fun builder(hash: HashType, tag: Int) = UsbPrinterPlugin().apply {
            setAesKeySize(16); setHmacKeySize(32); setIvSize(16); setTagSize(tag); pendingPermissionResult = hash; variant = HashType.SHA512
        }
        val params = builder(HashType.SHA256, 32).build()
        assertEquals(listOf(16, 32, 16, 32, HashType.SHA512, HashType.SHA256),
            listOf(params.aesKeySize, params.hmacKeySize, params.ivSize, params.tagSize, params.variant, params.hashType))
        // The largest tag allowed for each hash is its digest length in bytes. For SHA256, 32
        // builds and 33 throws with the message checked below.
        for ((hash, most) in listOf(HashType.SHA1 to 20, HashType.SHA224 to 28, HashType.SHA256 to 32, HashType.SHA384 to 48, HashType.SHA512 to 64)) {
            builder(hash, most).build()
            val refused = assertThrows(GeneralSecurityException::class.java) { builder(hash, most + 1).build() }
            assertEquals("Invalid tag size in bytes ${most + 1}; can be at most $most bytes for $hash", refused.message)
        }
        // With nothing set, the missing AES key size is reported first.
        assertEquals("AES key size is not set", assertThrows(GeneralSecurityException::class.java) { UsbPrinterPlugin().build() }.message)
        // Both key sizes are set but no IV size, so the IV check is the one that fails.
        val noIv = UsbPrinterPlugin().apply { setAesKeySize(24); setHmacKeySize(16) }
        assertEquals("iv size is not set", assertThrows(GeneralSecurityException::class.java) { noIv.build() }.message)
        val plugin = UsbPrinterPlugin()
        // The setters check at once: AES 20 and HMAC 15 are refused, while 16, 24 and 32 are
        // accepted above.
        for (outOfRange in listOf({ plugin.setAesKeySize(20) }, { plugin.setHmacKeySize(15) }))
            assertThrows(InvalidAlgorithmParameterException::class.java) { outOfRange() }
        // IV sizes 11 and 17 are refused on either side of the accepted 16; tag size 9 is refused.
        for (outOfRange in listOf({ plugin.setIvSize(11) }, { plugin.setIvSize(17) }, { plugin.setTagSize(9) }))
            assertThrows(GeneralSecurityException::class.java) { outOfRange() }
    }

    @Test
    fun tintListsFollowTheResourceIdsAndTheTheme() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // These three arrays decide the tints for ids 1, 2 and 3 below: 0xFF616161, 0xFF757575 and
        // 0xFF1E88E5.
        val plugin = UsbPrinterPlugin().apply { executor = intArrayOf(1); pendingPermissionResult = intArrayOf(2); variant = intArrayOf(3) }
        // The colour int is masked to its unsigned 32 bits so it compares equal to Long literals
        // such as 0xFF43A047.
        fun color(id: Int) = plugin.getTintList(activity, id)!!.defaultColor.toLong() and 0xFFFFFFFF
        assertEquals(listOf(0xFF43A047, 0xFFE53935, 0xFF8E24AA, 0xFFFB8C00, 0xFF616161, 0xFF757575, 0xFF1E88E5),
            listOf(2131165204, 2131165254, 2131165251, 2131165248, 1, 2, 3).map { color(it) })
        // An id found in no array and no known resource gives null.
        assertNull(plugin.getTintList(activity, 4))

        // The theme's switch thumb is a stateful list: its own disabled and default colours.
        val thumb = plugin.getTintList(activity, 2131165253)!!
        // The three state sets are disabled, checked and enabled, and plain enabled.
        assertEquals(listOf(0xFFBDBDBD, 0xFF3949AB, 0xFFF1F1F1).map { it.toInt() },
            listOf(intArrayOf(-enabled), intArrayOf(enabled, android.R.attr.state_checked), intArrayOf(enabled)).map { thumb.getColorForState(it, 0) })
        // A theme without it: every colour comes from the (unset) theme attributes.
        val bareTheme = activity.resources.newTheme().apply { applyStyle(android.R.style.Theme_Material_Light, true) }
        // Only the theme is swapped, so the plugin resolves its attributes against a theme that
        // does not set them.
        val plain = plugin.getTintList(object : ContextWrapper(activity) { override fun getTheme() = bareTheme }, 2131165253)!!
        // The list still matches these states, since the fallback -1 is not returned, but the
        // colours resolve to 0.
        assertEquals(listOf(0, 0), listOf(intArrayOf(enabled, android.R.attr.state_checked), intArrayOf(enabled)).map { plain.getColorForState(it, -1) })

        // Accent button: pressed and focused get the highlight laid over the accent.
        val button = plugin.getTintList(activity, 2131165191)!!
        // Pressed and focused both give 0xFF00665C, the highlight laid over the plain enabled
        // accent 0xFF00897B.
        assertEquals(listOf(0xFF00665C, 0xFF00665C, 0xFF00897B).map { it.toInt() },
            listOf(android.R.attr.state_pressed, android.R.attr.state_focused, 0).map { button.getColorForState(intArrayOf(enabled, it), 0) })
        val disabled = button.getColorForState(intArrayOf(), 0)
        // The disabled colour is checked in two parts: RGB 0xD6D7D7, and alpha (the top byte, via
        // ushr 24) 66 of 255, about 26 percent.
        assertEquals(0xD6D7D7, disabled and 0xFFFFFF)
        assertEquals(66, disabled ushr 24)
        assertEquals(0, plugin.getTintList(activity, 2131165186)!!.defaultColor)
        assertEquals(0xFFD6D7D7.toInt(), plugin.getTintList(activity, 2131165192)!!.defaultColor)
    }

    @Test
    fun colorFilterMutatesAndUsesTheCachedFilter() {
        val shape = GradientDrawable()
        // Made from the shape's constant state before any filter is set, so it would share that
        // state unless the shape is mutated.
        val sharing = shape.constantState!!.newDrawable()
        // A null mode gives SRC_IN, as the next assertion shows.
        UsbPrinterPlugin.setPorterDuffColorFilter(shape, 0xFFFF0000.toInt(), null)
        assertEquals(PorterDuffColorFilter(0xFFFF0000.toInt(), PorterDuff.Mode.SRC_IN), shape.colorFilter)
        assertNull("the drawable was mutated first", sharing.colorFilter)
        val other = GradientDrawable()
        UsbPrinterPlugin.setPorterDuffColorFilter(other, 0xFFFF0000.toInt(), PorterDuff.Mode.SRC_IN)
        // The same colour and mode give back the very same filter object, so filters are cached.
        assertSame(shape.colorFilter, other.colorFilter)
        UsbPrinterPlugin.setPorterDuffColorFilter(other, 0xFFFF0000.toInt(), PorterDuff.Mode.MULTIPLY)
        // A different mode gives a new filter with that mode.
        assertEquals(PorterDuff.Mode.MULTIPLY, (other.colorFilter as PorterDuffColorFilter).mode)
    }

    @Test
    fun periodsAreFoundAndTimelinesKeptPerSelection() {
        // Period p0 starts 1 s into the window and has an ad group at 2.5 s of the period.
        val full = Timeline(listOf(TimelinePeriod("p0", 1_000_000, longArrayOf(2_500_000)), TimelinePeriod("p1")))
        val player = PlayerImpl(full).apply { contentPosition = 3000 }
        val beforeAd = PeriodSelection("p0", -1, -1, 0)
        val p1 = PeriodSelection("p1", -1, -1, -1)
        val ad = PeriodSelection("p0", 0, 1, -1)
        val period = TimelinePeriod()
        // The match is found whatever its place in the list.
        assertSame(beforeAd, UsbPrinterPlugin.findCurrentPeriod(player, listOf(p1, ad, beforeAd), null, period))
        assertNull("the queue wins over the playing period", UsbPrinterPlugin.findCurrentPeriod(player, listOf(p1), beforeAd, period))
        // An empty queue falls back to the selection passed third.
        assertSame(beforeAd, UsbPrinterPlugin.findCurrentPeriod(player, listOf<Any>(), beforeAd, period))
        // While not playing an ad, the player matched beforeAd; now it matches ad, whose second
        // and third values equal the group 0 and index 1 set here.
        player.apply { isPlayingAd = true; currentAdGroupIndex = 0; currentAdIndexInAdGroup = 1 }
        assertSame(ad, UsbPrinterPlugin.findCurrentPeriod(player, listOf(beforeAd, ad), null, period))
        // An empty timeline gives null even when the fallback is present.
        assertNull(UsbPrinterPlugin.findCurrentPeriod(PlayerImpl(Timeline(listOf())), listOf(p1), p1, period))

        val plugin = UsbPrinterPlugin().apply { executor = listOf(beforeAd, p1); tagSize = p1; timelines = emptyMap<Any?, Any?>() }
        // Each selection in executor, together with tagSize, gets the timeline containing its
        // period.
        plugin.updateTimelines(full)
        assertEquals(mapOf(beforeAd to full, p1 to full), plugin.timelines)
        val onlyP0 = Timeline(listOf(TimelinePeriod("p0")))
        plugin.updateTimelines(onlyP0)
        // onlyP0 has no p1, so p1 keeps its earlier full timeline while beforeAd, on p0, is
        // updated.
        assertEquals(mapOf(beforeAd to onlyP0, p1 to full), plugin.timelines)
        // With executor empty and ad set in two fields, ad appears only once in the map.
        plugin.apply { executor = listOf<Any>(); pendingPermissionResult = ad; variant = ad; tagSize = PeriodSelection("p2", -1, -1, -1) }
        plugin.updateTimelines(onlyP0)
        // The map is rebuilt from the current selections: beforeAd and p1 drop out, and p2, which
        // is absent from onlyP0 and had no earlier timeline, gets no entry.
        assertEquals(mapOf(ad to onlyP0), plugin.timelines)
    }
}
