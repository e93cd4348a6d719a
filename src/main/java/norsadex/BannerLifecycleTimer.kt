package norsadex

import android.os.Handler
import android.os.Looper

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner

import java.util.concurrent.Executor

import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * A timer that is gated by an Android Lifecycle. It observes the given lifecycle and
 * pauses or resumes counting on the lifecycle's callbacks.
 *
 * The timer is thread-safe and can be interacted with from any thread. It registers and
 * unregisters itself with the lifecycle through the main-thread executor.
 */
class BannerLifecycleTimer(
    private val lifecycle: Lifecycle = ProcessLifecycleOwner.get().lifecycle,
    private val timeSource: TimeSource = TimeSource.Monotonic,
    private val mainThreadExecutor: Executor = Executor { command ->
        Handler(Looper.getMainLooper()).post(command)
    },
) : DefaultLifecycleObserver {

    private enum class TimerState { STOPPED, RUNNING, PAUSED }

    // accumulatedTime holds milliseconds from finished running spans; startTime is set only while
    // RUNNING.
    private var state = TimerState.STOPPED
    private var startTime: TimeMark? = null
    private var accumulatedTime = 0L

    // Synchronization lock for all mutable state
    private val lock = Any()

    init {
        // Register the observer on the main thread.
        mainThreadExecutor.execute {
            // Registration is posted, so lifecycle callbacks can only start after the constructor
            // has already returned.
            lifecycle.addObserver(this)
        }
    }

    /**
     * Starts the timer from zero if it is stopped. Has no effect otherwise.
     */
    fun start() {
        synchronized(lock) {
            // A paused timer is left as it is here; only resume() continues it.
            if (state == TimerState.STOPPED) {
                startTime = timeSource.markNow()
                state = TimerState.RUNNING
            }
        }
    }

    /**
     * Pauses the timer, saving the total accumulated time.
     */
    fun pause() {
        synchronized(lock) {
            // Pausing a stopped or paused timer is ignored, so repeated callbacks never count a
            // span twice.
            if (state == TimerState.RUNNING) {
                startTime?.let {
                    accumulatedTime += it.elapsedNow().inWholeMilliseconds
                    startTime = null
                    state = TimerState.PAUSED
                }
            }
        }
    }

    /**
     * Resumes a paused timer. Has no effect unless the timer is paused.
     */
    fun resume() {
        synchronized(lock) {
            if (state == TimerState.PAUSED) {
                startTime = timeSource.markNow()
                state = TimerState.RUNNING
            }
        }
    }

    /**
     * Stops the timer and resets the elapsed time to zero.
     */
    fun stop() {
        // Unregister from lifecycle events on the main thread.
        mainThreadExecutor.execute {
            // Unregistration is posted while reset runs at once; a callback arriving in between is
            // ignored because a STOPPED timer neither pauses nor resumes.
            lifecycle.removeObserver(this)
        }
        reset()
    }

    /**
     * Resets the timer to a stopped state and clears any accumulated time. The listener
     * remains registered unless stop() is called.
     */
    fun reset() {
        synchronized(lock) {
            state = TimerState.STOPPED
            startTime = null
            accumulatedTime = 0L
        }
    }

    /**
     * Returns the total elapsed time in seconds. This value increases only when the
     * timer is in the RUNNING state.
     */
    fun getElapsedSeconds(): Int {
        // Truncates: 2999 ms reads as 2 seconds.
        return (currentElapsedMillis() / 1000).toInt()
    }

    private fun currentElapsedMillis(): Long {
        synchronized(lock) {
            var currentSessionTime = 0L
            if (state == TimerState.RUNNING) {
                // Adds the span still running; 4000 ms accumulated plus 1500 ms running gives
                // 5500.
                currentSessionTime = startTime?.elapsedNow()?.inWholeMilliseconds ?: 0L
            }
            return accumulatedTime + currentSessionTime
        }
    }

    // --- Lifecycle observer implementation ---

    override fun onStart(owner: LifecycleOwner) {
        // Only continues a paused timer; a stopped one stays stopped until start().
        resume()
    }

    override fun onStop(owner: LifecycleOwner) {
        // Moves the running span into accumulatedTime.
        pause()
    }
}
