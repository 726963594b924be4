package co.dalnorex.terra

/**
 * class TerraClassNotInitiated
 *
 * Terra interface has not been initiated before executing method
 *
 */
class TerraClassNotInitiated(message: String) : TerraError(message)
