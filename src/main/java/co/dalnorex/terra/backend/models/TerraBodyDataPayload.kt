/*
 * Wraps body records for one user, overriding message, reference and status from TerraDataPayload;
 * every field defaults to null.
 */
package co.dalnorex.terra.backend.models

data class TerraBodyDataPayload(
    override var message: String? = null,
    override var reference: String? = null,
    var type: String? = null,
    override var status: String? = null,
    var user: TerraUser? = null,
    var data: List<TerraBody>? = null,
) : TerraDataPayload()
