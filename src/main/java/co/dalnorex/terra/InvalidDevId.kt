package co.dalnorex.terra

/**
 * class InvalidDevId
 *
 * Error for an invalid devId
 *
 */
class InvalidDevId(message: String) : TerraError(message)
