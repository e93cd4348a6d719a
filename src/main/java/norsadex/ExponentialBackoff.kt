/*
 * Keeps a mutex-guarded counter that starts at 1, doubles on each grow up to baseValue times
 * multiplier, and returns to 1 on reset; with a cap of 20 it runs 1, 2, 4, 8, 16, 20.
 */
package norsadex

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kotlin.math.min

class ExponentialBackoff(baseValue: Int, multiplier: Int) {
    private val mutex = Mutex()
    private val maxValue = baseValue * multiplier
    private var current = 1

    suspend fun grow() = mutex.withLock { current = min(current * 2, maxValue) }

    suspend fun getCurrent() = mutex.withLock { current }

    suspend fun reset() {
        mutex.withLock { current = 1 }
    }
}
