// Stand-in for React Native's host (see ../ReactPackage.kt).
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    private var host: ReactHost? = null

    /** One host per process, made on first use from the app's ReactNativeHost. */
    @Suppress("UNUSED_PARAMETER")
    fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        host ?: object : ReactHost {}.also { host = it }
}
