/*
 * Sleep completion callback whose invoke body is empty, so the success flag, payload and error it
 * receives are all dropped. It can fill a sleep completion parameter when nothing should happen
 * with the outcome.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload

internal object SleepNoOpCallback : (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit {
    override fun invoke(success: Boolean, payload: TerraSleepDataPayload?, error: TerraError?) {
    }
}
