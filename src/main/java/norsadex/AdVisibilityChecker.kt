/*
 * Reports an ad view as visible only when it is shown in the view tree, the screen is interactive
 * and the keyguard is not locked.
 */
package norsadex

import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

import com.google.android.gms.ads.AdView

object AdVisibilityChecker {
    private fun isScreenOn(context: Context): Boolean {
        val pm = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        // Without a PowerManager the screen is treated as on.
        return pm?.isInteractive ?: true
    }

    private fun isKeyguardLocked(context: Context): Boolean {
        val km = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
        return km?.isKeyguardLocked ?: false
    }

    fun isVisibleToUser(adView: AdView): Boolean {
        if (!adView.isShown) return false
        if (!isScreenOn(adView.context)) return false
        if (isKeyguardLocked(adView.context)) return false
        return true
    }
}
