/*
 * Provides an activity completion callback whose invoke ignores the success flag, payload and
 * error.
 */
package co.dalnorex.terra

import co.dalnorex.terra.backend.models.TerraActivityDataPayload

/**
 * A void activity callback
 */
internal object ActivityNoOpCallback : (Boolean, TerraActivityDataPayload?, TerraError?) -> Unit {
    override fun invoke(
        success: Boolean,
        payload: TerraActivityDataPayload?,
        error: TerraError?,
    ) { }
}
