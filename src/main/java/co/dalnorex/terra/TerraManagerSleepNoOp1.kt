package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload

/**
 * Completion that ignores all results, for callers that do not need the sleep data.
 */
internal object TerraManagerSleepNoOp1 : (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit {
    override fun invoke(p1: Boolean, p2: TerraSleepDataPayload?, p3: TerraError?) {
    }
}
