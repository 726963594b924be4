// Stand-in for the Samsung Health Data SDK's HealthResultHolder (see SamsungHealthApp.kt): the
// answer is computed when the request is made and handed to await or to the listener.
package com.samsung.android.sdk.healthdata

class HealthResultHolder<T>(private val result: T) {

    fun interface ResultListener<T> {
        fun onResult(result: T)
    }

    fun await(): T = result

    /**
     * Calls the listener at once, before returning; the SDK calls it later.
     */
    fun setResultListener(listener: ResultListener<T>) = listener.onResult(result)
}
