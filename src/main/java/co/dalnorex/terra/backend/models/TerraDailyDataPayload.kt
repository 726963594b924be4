/*
 * Carries a daily payload (the user and a list of days), with message, reference and status
 * overriding TerraDataPayload's members.
 */
package co.dalnorex.terra.backend.models

data class TerraDailyDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraDaily>? = null
): TerraDataPayload()
