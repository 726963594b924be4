/*
 * Base for payloads with a status, reference and message, which subclasses supply as mutable
 * properties.
 */
package co.dalnorex.terra.backend.models

abstract class TerraDataPayload {
    abstract var status: String?
    abstract var reference: String?
    abstract var message: String?

    fun largePayload(): TerraDataPayload {
        this.message = "Large request submitted. The data is being processed and will be sent to your webhook in chunks"
        this.status = "success"
        return this
    }
}
