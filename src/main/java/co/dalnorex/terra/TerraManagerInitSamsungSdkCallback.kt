/*
 * Handles the backend reply to a Samsung Health SDK user init. It reports a missing or error reply
 * through completion. Otherwise it registers the user with resource SAMSUNG and adds the requested
 * custom permission names to those saved under SAMSUNG_SDK_PERMISSIONS. It then creates the
 * SamsungHealthStoreManager with completion. This handler has no latch, so callers cannot block on
 * it the way the FreeStyle Libre and Health Connect handlers allow.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import com.samsung.android.sdk.healthdata.HealthPermissionManager
import java.util.Optional
import java.util.stream.Collectors

internal class TerraManagerInitSamsungSdkCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val terraManager: TerraManager,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val samsungHealthSdkPermissions: Optional<Set<HealthPermissionManager.PermissionKey>>
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        // Null or non-InitUserModel replies are reported as NoInternet.
        val it = response as? InitUserModel
        if (it == null) {
            completion(false, NoInternet())
            return
        }
        if (it.message != null) {
            completion(false, terraManager.handleInitConnectionError(it.message!!))
            return
        }

        // Earlier saved permission names are loaded so the write below keeps them. A null set
        // counts as empty.
        val samsungHealthPermissions =
            terraManager.preferences.getStringSet(SAMSUNG_SDK_PERMISSIONS, setOf())
                ?: setOf()

        // user_id!! throws if the reply carries neither message nor id.
        TerraManager.users.add(Users(it.user_id!!, "SAMSUNG"))

        // New names are merged with the saved ones rather than replacing them, e.g. saved {X} and
        // requested {Y} store {X, Y}.
        terraManager.preferences.edit().putStringSet(
            SAMSUNG_SDK_PERMISSIONS, customPermissions.stream()
                .map { permission -> permission.name }
                .collect(Collectors.toSet())
                .union(samsungHealthPermissions)
        ).apply()

        // A missing SDK permission Optional is passed as an empty set. On success, completion is
        // only handed over here, not called directly.
        terraManager.samsungHealthStoreManager = SamsungHealthStoreManager(
            context,
            terraManager.devId,
            samsungHealthSdkPermissions.orElse(setOf()),
            true,
            completion
        )
    }
}
