/*
 * A plain TerraError subtype; its message is its only content.
 */
package co.dalnorex.terra

class NoUpdateHandlerDetected(message: String) : TerraError(message)
