// Stand-in for the Samsung Health Data SDK's connection error (see SamsungHealthApp.kt).
package com.samsung.android.sdk.healthdata

class HealthConnectionErrorResult(val errorCode: Int, private val resolution: Boolean) {
    fun hasResolution(): Boolean = resolution
}
