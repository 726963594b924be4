// Stand-in for the Samsung Health Data SDK's HealthDataStore (see SamsungHealthApp.kt).
package com.samsung.android.sdk.healthdata

import android.content.Context

class HealthDataStore(@Suppress("unused") private val context: Context, private val listener: ConnectionListener) {

    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult?)
        fun onDisconnected()
    }

    fun connectService() {
        val code = SamsungHealthApp.connectionErrorCode
        if (code == null) listener.onConnected()
        else listener.onConnectionFailed(HealthConnectionErrorResult(code, true))
    }
}
