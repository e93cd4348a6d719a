/*
 * Builds a read-only set of banner settings: the ads buffer size, the default refresh rate and
 * per-ad-source refresh overrides, in seconds. The builder starts at a buffer of 3, a refresh rate
 * of 120 and no overrides. It clamps every input and logs a warning whenever clamping changes a
 * value. build copies the builder's current fields into a new config.
 */
package norsadex

import android.util.Log

class NorsaDexConfig private constructor(
    val bufferSize: Int,
    val refreshRate: Int,
    val refreshOverrides: Map<String, Int>,
) {
    class Builder {
        private var bufferSize = 3
        private var refreshRate = 120
        private var refreshOverrides: Map<String, Int> = mapOf()

        /**
         * Limits a rate to 5..150 seconds; for example 200 becomes 150 and 2 becomes 5, each with
         * a warning.
         */
        private fun clampRefreshRate(rate: Int) =
            rate.coerceIn(5, 150).also { clampedRate ->
                if (clampedRate != rate) {
                    Log.w(
                        "NorsaDex",
                        "Attempted to set refresh rate to ${rate}s. " +
                            "Setting to ${clampedRate}s.",
                    )
                }
            }

        fun build() =
            NorsaDexConfig(
                bufferSize = bufferSize,
                refreshRate = refreshRate,
                refreshOverrides = refreshOverrides,
            )

        fun setRefreshOverrides(adSourceRefreshRatesInSeconds: Map<String, Int>) = apply {
            val finalMap = adSourceRefreshRatesInSeconds.mapValues {
                clampRefreshRate(it.value)
            }.toMutableMap()

            // Copy the override of one ad source ID onto a second ad source ID.
            finalMap["5450213213286189855"]?.let { imaAlias ->
                 finalMap["1215381445328257950"] = imaAlias
            }
            // Clamping runs before the copy, so the copied value is already in range and replaces
            // any value the caller gave for the second ID.
            refreshOverrides = finalMap
        }

        fun setBufferSize(size: Int) = apply {
            val coercedSize = size.coerceIn(1, 10)
            if (coercedSize != size) {
                Log.w(
                    "NorsaDex",
                    "Attempted to set ads buffer size to $size. Setting to $coercedSize.",
                )
            }
            bufferSize = coercedSize
        }

        fun setRefreshRate(rate: Int) = apply { refreshRate = clampRefreshRate(rate) }
    }
}
