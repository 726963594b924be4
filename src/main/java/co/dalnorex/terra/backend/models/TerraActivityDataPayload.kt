/*
 * Carries a user and a list of their activity records, with the message, reference and status it
 * overrides from TerraDataPayload.
 */
package co.dalnorex.terra.backend.models

data class TerraActivityDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraActivity>? = null
) : TerraDataPayload()
