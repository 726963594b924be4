package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraSleepDataPayload

/**
 * Second empty sleep completion; it behaves exactly like TerraManagerSleepNoOp1.
 */
internal object TerraManagerSleepNoOp2 : (Boolean, TerraSleepDataPayload?, TerraError?) -> Unit {
    override fun invoke(p1: Boolean, p2: TerraSleepDataPayload?, p3: TerraError?) {
    }
}
