// Stand-in for the Samsung Health Data SDK's HealthDataStore (see SamsungHealthApp.kt).
package com.samsung.android.sdk.healthdata

import android.content.Context
import android.os.Handler
import android.os.Looper

class HealthDataStore(@Suppress("unused") private val context: Context, private val listener: ConnectionListener) {

    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult?)
        fun onDisconnected()
    }

    /** Binds to the app; the listener hears the outcome later, on the main thread. */
    fun connectService() {
        val code = SamsungHealthApp.connectionErrorCode
        Handler(Looper.getMainLooper()).post {
            // Always resolvable here, unlike the SDK for some codes.
            if (code == null) listener.onConnected()
            else listener.onConnectionFailed(HealthConnectionErrorResult(code, true))
        }
    }
}
