/*
 * Error type for unexpected failures, such as unparsable server data.
 */
package co.dalnorex.terra

class UnexpectedError(message: String) : TerraError(message)
