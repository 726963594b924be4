// Stand-in for React Native's host (see ReactPackage.kt).
package com.facebook.react

import android.app.Activity
import android.widget.FrameLayout

/** Loads the main component into the activity: here an empty root view, as no JavaScript runs. */
open class ReactActivityDelegate(private val activity: Activity, val mainComponentName: String?) {
    open fun onCreate() {
        activity.setContentView(FrameLayout(activity))
    }
}
