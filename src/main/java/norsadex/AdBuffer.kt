/*
 * Holds ad views in two mutex-guarded lists: add queues a view as pending, release moves it to
 * used only if it is still pending, and poll hands out used views oldest first.
 */
package norsadex

import com.google.android.gms.ads.AdView

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AdBuffer {
    private val mutex = Mutex()
    private val pending = mutableListOf<AdView>()
    private val used = mutableListOf<AdView>()

    suspend fun release(adView: AdView) = mutex.withLock {
        if (pending.remove(adView)) {
            used.add(adView)
        }
    }

    suspend fun add(adView: AdView) {
        mutex.withLock { pending.add(adView) }
    }

    suspend fun destroyAll() = mutex.withLock {
        pending.forEach { it.destroy() }
        used.forEach { it.destroy() }
        pending.clear()
        used.clear()
    }

    /**
     * Counts only released views; pending ones are not included.
     */
    suspend fun size() = mutex.withLock { used.size }

    suspend fun poll() = mutex.withLock { if (used.isNotEmpty()) used.removeAt(0) else null }
}
