// Replacement for AndroidX's process lifecycle, which Maven Central doesn't serve, under the names
// that NorsaDex calls: F_2.i.a() is the running application's lifecycle owner. It counts the started
// activities and calls each observer's k when the app comes to the foreground (first start) and g
// when it goes to the background (last stop).
package androidx.lifecycle

import android.app.Activity
import android.app.ActivityThread
import android.app.Application
import android.os.Bundle

// A lifecycle owner.
interface s_2 {
    val lifecycle: k_2
}

// A lifecycle: a(observer) adds an observer, d(observer) drops it.
interface k_2 {
    fun a(observer: e_2)

    fun d(observer: e_2)
}

// Hears k(owner) in the foreground and g(owner) in the background.
interface e_2 {
    fun k(owner: s_2)

    fun g(owner: s_2)
}

class F_2 private constructor(private val application: Application) :
    s_2, k_2, Application.ActivityLifecycleCallbacks {

    private val observers = mutableListOf<e_2>()
    private var started = 0

    override val lifecycle: k_2
        get() = this

    init {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun a(observer: e_2) {
        observers.add(observer)
    }

    override fun d(observer: e_2) {
        observers.remove(observer)
    }

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) observers.toList().forEach { it.k(this) }
    }

    override fun onActivityStopped(activity: Activity) {
        // An activity started before the first use was never counted; its stop is still the last.
        started = maxOf(started - 1, 0)
        if (started == 0) observers.toList().forEach { it.g(this) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    companion object i {
        private var owner: F_2? = null

        // Made and registered on first use for the running application.
        fun a(): s_2 {
            val application = ActivityThread.currentApplication()
            return owner?.takeIf { it.application === application }
                ?: F_2(application).also { owner = it }
        }
    }
}
