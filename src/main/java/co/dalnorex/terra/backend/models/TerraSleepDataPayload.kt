/*
 * Adds type, user and a list of TerraSleep records to the message, reference and status it
 * overrides from TerraDataPayload; every field starts null.
 */
package co.dalnorex.terra.backend.models

data class TerraSleepDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraSleep>? = null,
) : TerraDataPayload()
