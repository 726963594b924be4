/*
 * Error type for an exceeded user limit, carrying only a message.
 */
package co.dalnorex.terra

class UserLimitExceeded(message: String) : TerraError(message)
