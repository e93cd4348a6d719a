/*
 * Checks BannerLifecycleTimer against a TestTimeSource, so elapsed time moves only when pass adds
 * to it and never with the looper's clock.
 */
package norsadex

import android.app.Activity
import android.os.Looper

import androidx.lifecycle.ProcessLifecycleOwnerInitializer

import java.time.Duration

import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TestTimeSource

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerLifecycleTimerTest {
    private val time = TestTimeSource()
    private val timer = BannerLifecycleTimer(timeSource = time)

    private fun pass(millis: Int) {
        time += millis.milliseconds
    }

    @Test
    fun pausesWhileTheAppIsInTheBackground() {
        // The provider that an app's merged manifest holds sets up the process lifecycle.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        timer.start()
        pass(2000)
        // Stopping the only activity sends the process to the background, which pauses the timer;
        // the 5000 ms that pass there are not counted.
        activity.pause().stop()
        // The process lifecycle tells of the stop 700 ms after the last pause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        pass(5000)
        assertEquals(2, timer.getElapsedSeconds())
        activity.start().resume()
        pass(1000)
        assertEquals(3, timer.getElapsedSeconds())
    }

    @Test
    fun startPauseResumeAndStopKeepTheirRules() {
        // Pause and resume before start change nothing.
        timer.pause()
        timer.resume()
        pass(1000)
        assertEquals(0, timer.getElapsedSeconds())

        timer.start()
        // Elapsed time is truncated to whole seconds: 2999 ms reads as 2.
        pass(2999)
        assertEquals(2, timer.getElapsedSeconds())
        timer.pause()
        timer.pause()
        // start while paused neither restarts nor resumes the timer; only resume does, and 2999 +
        // 1001 ms makes 4 s.
        timer.start()
        pass(1000)
        assertEquals(2, timer.getElapsedSeconds())
        timer.resume()
        pass(1001)
        assertEquals(4, timer.getElapsedSeconds())

        // stop zeroes the timer, and a later resume does not restart it.
        timer.stop()
        timer.resume()
        pass(1000)
        assertEquals(0, timer.getElapsedSeconds())
    }
}
