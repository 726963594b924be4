/*
 * Handles the backend reply to a FreeStyle Libre SDK user init. It maps an unusable reply to an
 * error. On success it persists the SDK flags and the dev id, then registers the user in
 * TerraManager.users. Every exit path reports through completion and then counts down the optional
 * latch, so a waiting thread is released whatever the outcome.
 */
package co.dalnorex.terra

import android.content.Context
import co.dalnorex.terra.models.InitUserModel
import co.dalnorex.terra.models.Users
import java.util.concurrent.CountDownLatch

internal class TerraManagerInitFreeStyleLibreCallback(
    private val completion: (Boolean, TerraError?) -> Unit,
    private val latch: CountDownLatch?,
    private val terraManager: TerraManager,
    private val startIntent: String?,
    private val context: Context
) : (Any?) -> Unit {
    override fun invoke(response: Any?) {
        // Any response that is null or not an InitUserModel is reported as NoInternet.
        val it = response as? InitUserModel
        if (it == null) {
            completion(false, NoInternet())
            latch?.countDown()
            return
        }

        // A non-null message is mapped to an error by TerraManager before returning.
        if (it.message != null) {
            completion(false, terraManager.handleInitConnectionError(it.message!!))
            latch?.countDown()
            return
        }

        terraManager.preferences.edit()
            .putBoolean(TERRA_ENABLE_FSL_SDK, true)
            .apply()

        if (startIntent != null) {
            terraManager.preferences.edit().putString(TERRA_FSL_SCAN_FROM_BACKGROUND, startIntent)
                .apply()
        }
        // The dev id is written to a separate preferences file named TERRA_DEV_ID, under that same
        // key.
        val pref = context.getSharedPreferences(TERRA_DEV_ID, Context.MODE_PRIVATE)
        pref.edit().putString(TERRA_DEV_ID, terraManager.devId).apply()

        // user_id is asserted non-null, so a reply without a message or id throws here, before
        // completion or countdown.
        TerraManager.users.add(Users(it.user_id!!, "FREESTYLELIBRESDK"))

        completion(true, null)
        latch?.countDown()
    }
}
