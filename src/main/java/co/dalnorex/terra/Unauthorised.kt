/*
 * Error type for an unauthorised request, carrying only a message.
 */
package co.dalnorex.terra

class Unauthorised(message: String) : TerraError(message)
