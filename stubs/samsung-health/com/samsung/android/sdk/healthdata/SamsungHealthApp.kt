// Stand-in for the Samsung Health app on the phone, which the Samsung Health Data SDK talks to.
// The SDK is served by no registry; this folder replaces the members the project calls. A run
// puts data in, says which data types the user grants when asked, and can make the connection
// fail with an SDK error code.
package com.samsung.android.sdk.healthdata

object SamsungHealthApp {
    /** Rows held per data type name, e.g. "com.samsung.health.heart_rate". */
    val data = mutableMapOf<String, MutableList<HealthData>>()

    /** Data types the user allows when the permission screen asks. */
    val userGrants = mutableSetOf<String>()

    /** Data types already allowed by an earlier permission request. */
    internal val acquired = mutableSetOf<String>()

    /** When set, connectService fails with this HealthConnectionErrorResult code. */
    var connectionErrorCode: Int? = null

    fun insert(dataType: String, vararg rows: Map<String, Any>) {
        data.getOrPut(dataType) { mutableListOf() }.addAll(rows.map { HealthData(it) })
    }

    fun reset() {
        data.clear()
        userGrants.clear()
        acquired.clear()
        connectionErrorCode = null
    }
}
