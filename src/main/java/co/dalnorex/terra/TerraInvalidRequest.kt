package co.dalnorex.terra

/**
 * class TerraInvalidRequest
 *
 * invalid arguments received from external origin
 *
 */
class TerraInvalidRequest(message: String) : TerraError(message)
