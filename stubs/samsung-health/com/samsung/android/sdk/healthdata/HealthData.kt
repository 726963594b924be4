// Stand-in for the Samsung Health Data SDK's HealthData row (see SamsungHealthApp.kt). A property
// that a row lacks reads as zero, as the SDK does for an unset column.
package com.samsung.android.sdk.healthdata

class HealthData(internal val values: Map<String, Any>) {
    private fun number(key: String) = values[key] as? Number ?: 0

    fun getInt(key: String): Int = number(key).toInt()
    fun getLong(key: String): Long = number(key).toLong()
    fun getFloat(key: String): Float = number(key).toFloat()
    fun getDouble(key: String): Double = number(key).toDouble()
}
