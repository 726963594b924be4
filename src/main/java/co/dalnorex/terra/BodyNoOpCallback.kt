/*
 * Body-data completion handler that discards the success flag, payload and error it receives.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraBodyDataPayload

object BodyNoOpCallback : ((Boolean, TerraBodyDataPayload?, TerraError?) -> Unit) {
    override fun invoke(success: Boolean, payload: TerraBodyDataPayload?, error: TerraError?) {

    }
}
