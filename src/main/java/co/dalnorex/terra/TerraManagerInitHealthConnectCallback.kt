/*
 * Handles the backend reply to a Health Connect user init. It rejects missing or error replies,
 * registers the user under the given resource, and merges the requested custom permission names
 * into those already stored. It then builds a HealthConnect instance on TerraManager. On success
 * this handler neither calls completion nor counts down the latch. Both are handed to
 * HealthConnect instead.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.enums.CustomPermissions
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.Optional
import java.util.concurrent.CountDownLatch
import java.util.stream.Collectors

internal class TerraManagerInitHealthConnectCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?,
    private val terraManager: TerraManager,
    private val resource: String,
    private val customPermissions: Set<CustomPermissions>,
    private val context: Context,
    private val hcPermissions: Optional<Set<String>>
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        // A null response or one of another type becomes NoInternet, with the latch released at
        // once.
        val it = response as? InitUserModel
        if (it == null) {
            completion(false, NoInternet())
            latch?.countDown()
            return
        }
        if (it.message != null) {
            completion(false, terraManager.handleInitConnectionError(it.message!!))
            latch?.countDown()
            return
        }

        // Names stored by earlier inits are read first, and a null set is treated as empty.
        val googleFitPermissions =
            terraManager.preferences.getStringSet(HC_CUSTOM_PERMISSIONS, setOf())
                ?: setOf()

        TerraManager.users.add(Users(it.user_id!!, resource))

        // Union means the stored set only grows: stored {A} plus requested {B} gives {A, B}, and
        // repeated names collapse.
        terraManager.preferences.edit().putStringSet(
            HC_CUSTOM_PERMISSIONS, customPermissions.stream()
                .map { permission -> permission.name }
                .collect(Collectors.toSet())
                .union(googleFitPermissions)
        ).apply()

        // An absent hcPermissions Optional becomes an empty set.
        terraManager.healthConnect = HealthConnect(
            context,
            terraManager.devId,
            hcPermissions.orElse(setOf()),
            terraManager.healthConnectPermissionContract,
            latch,
            completion
        )
    }
}
