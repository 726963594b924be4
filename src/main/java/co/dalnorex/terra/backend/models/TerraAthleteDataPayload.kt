/*
 * Mutable athlete payload holder: message, reference and status override TerraDataPayload
 * properties, and every field defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraAthleteDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var athlete: TerraAthlete? = null
) : TerraDataPayload()
