/*
 * Checks the pieces BannerManager builds on, each alone and without a banner: configuration
 * clamping, the ad buffer's ordering, backoff growth and the visibility check.
 */
package norsadex

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager
import android.view.View

import com.google.android.gms.ads.AdView

import kotlinx.coroutines.runBlocking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PartsTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun configDefaultsAndClamping() {
        val defaults = NorsaDexConfig.Builder().build()
        assertEquals(3, defaults.bufferSize)
        assertEquals(120, defaults.refreshRate)
        assertEquals(mapOf<String, Int>(), defaults.refreshOverrides)

        // Out-of-range values are clamped rather than rejected: buffer size to 1..10 and refresh
        // rate to 5..150.
        val low = NorsaDexConfig.Builder().setBufferSize(0).setRefreshRate(4).build()
        assertEquals(1, low.bufferSize)
        assertEquals(5, low.refreshRate)
        val high = NorsaDexConfig.Builder()
            .setBufferSize(11)
            .setRefreshRate(151)
            .setRefreshOverrides(mapOf("5450213213286189855" to 200, "1215381445328257950" to 30, "x" to 1))
            .build()
        assertEquals(10, high.bufferSize)
        assertEquals(150, high.refreshRate)
        // Overrides are clamped into the same 5..150 range, and every key is kept, even "x".
        assertEquals(
            mapOf("5450213213286189855" to 150, "1215381445328257950" to 150, "x" to 5),
            high.refreshOverrides,
        )
    }

    @Test
    fun adBufferReleasesOnlyPendingViewsAndHandsOutTheOldestFirst() = runBlocking {
        val buffer = AdBuffer()
        val (first, second, unknown) = List(3) { AdView(activity) }
        buffer.add(first)
        buffer.add(second)
        // Releasing a view that was never added is ignored, and size counts only released views.
        buffer.release(unknown)
        assertEquals(0, buffer.size())
        buffer.release(second)
        buffer.release(first)
        // A second release of the same view counts once.
        buffer.release(first)
        assertEquals(2, buffer.size())
        // Polls follow release order, not add order: second was released first.
        assertSame(second, buffer.poll())
        assertSame(first, buffer.poll())
        assertNull(buffer.poll())
    }

    @Test
    fun backoffDoublesUpToItsCapAndResets() = runBlocking {
        // With 3 and 2 the cap is 3 × 2 = 6, so doubling goes 1, 2, 4 and then stops at 6 instead
        // of reaching 8.
        val backoff = ExponentialBackoff(3, 2)
        val seen = List(4) { backoff.getCurrent().also { backoff.grow() } }
        assertEquals(listOf(1, 2, 4, 6), seen)
        assertEquals(6, backoff.getCurrent())
        backoff.reset()
        assertEquals(1, backoff.getCurrent())
    }

    @Test
    fun adsAreVisibleOnlyWhenShownWithTheScreenOnAndUnlocked() {
        // Set as content so the view is attached and shown; the check starts out true.
        val adView = AdView(activity).also { activity.setContentView(it) }
        assertTrue(AdVisibilityChecker.isVisibleToUser(adView))
        adView.visibility = View.INVISIBLE
        assertFalse(AdVisibilityChecker.isVisibleToUser(adView))
        adView.visibility = View.VISIBLE

        // Each condition is switched off alone and then restored, so each false result has a
        // single cause.
        val power = shadowOf(activity.getSystemService(Context.POWER_SERVICE) as PowerManager)
        power.turnScreenOn(false)
        assertFalse(AdVisibilityChecker.isVisibleToUser(adView))
        power.turnScreenOn(true)

        shadowOf(activity.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager)
            .setKeyguardLocked(true)
        assertFalse(AdVisibilityChecker.isVisibleToUser(adView))
    }
}
