/*
 * A TerraError subtype that carries only its message and adds nothing.
 */
package co.dalnorex.terra

class HealthConnectUnavailable(message: String) : TerraError(message)
