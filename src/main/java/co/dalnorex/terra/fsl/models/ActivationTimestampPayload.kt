/*
 * Immutable data class of a status string and a nullable activation timestamp.
 */
package co.dalnorex.terra.fsl.models

data class ActivationTimestampPayload(
    val status: String,
    val activation_timestamp: String?
)
