/*
 * Carries a reply message and status that default to a success acknowledgement.
 */
package co.dalnorex.terra.backend.models

/**
 * Both fields are read-only once the reply is built.
 */
data class TerraResponse(val message: String = "Data sent to webhook", val status: String = "Success")
