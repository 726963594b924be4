/*
 * Error type for an unsupported resource, carrying only a message.
 */
package co.dalnorex.terra

class UnSupportedResource(message: String) : TerraError(message)
