// Stand-in for the Samsung Health Data SDK's HealthPermissionManager (see SamsungHealthApp.kt):
// a request is answered with what the user grants in SamsungHealthApp.userGrants.
package com.samsung.android.sdk.healthdata

class HealthPermissionManager(@Suppress("unused") private val store: HealthDataStore) {

    enum class PermissionType { READ }

    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    class PermissionResult(val resultMap: Map<PermissionKey, Boolean>)

    fun isPermissionAcquired(keys: Set<PermissionKey>): Map<PermissionKey, Boolean> =
        keys.associateWith { it.dataType in SamsungHealthApp.acquired }

    fun requestPermissions(keys: Set<PermissionKey>): HealthResultHolder<PermissionResult> {
        val answer = keys.associateWith { it.dataType in SamsungHealthApp.userGrants }
        SamsungHealthApp.acquired += answer.filterValues { it }.keys.map { it.dataType }
        return HealthResultHolder(PermissionResult(answer))
    }
}
