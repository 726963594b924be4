package co.dalnorex.terra

/**
 * class TerraError
 *
 * Base class of the SDK's errors
 *
 * @see Exception
 */
open class TerraError(message: String) : Exception(message)
