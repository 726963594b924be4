// Stand-in for React Native's host (see ../ReactPackage.kt).
package com.facebook.react.defaults

import android.content.Context
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

object DefaultReactHost {
    private var host: ReactHost? = null

    /** One host per process, made on first use from the app's ReactNativeHost. */
    fun getDefaultReactHost(@Suppress("unused") context: Context, reactNativeHost: ReactNativeHost): ReactHost =
        host ?: object : ReactHost {
            override val reactNativeHost = reactNativeHost
        }.also { host = it }
}
