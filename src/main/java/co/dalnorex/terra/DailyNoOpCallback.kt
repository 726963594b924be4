/*
 * Daily-data completion handler that discards the success flag, payload and error it receives.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraDailyDataPayload

object DailyNoOpCallback : ((Boolean, TerraDailyDataPayload?, TerraError?) -> Unit) {
    override fun invoke(success: Boolean, payload: TerraDailyDataPayload?, error: TerraError?) {

    }
}
