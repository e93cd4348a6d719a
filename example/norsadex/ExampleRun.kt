package norsadex

import android.os.Looper

import java.time.Duration

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts ExampleActivity on Robolectric, the Android host here, and runs it for the seconds given
 * (-Dseconds, default 20), printing the log. Not a test: it asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        Robolectric.buildActivity(ExampleActivity::class.java).setup()
        repeat(Integer.getInteger("seconds", 20)) {
            // The looper's clock keeps pace with the real one that the refresh timer reads.
            Thread.sleep(1000)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }
}
