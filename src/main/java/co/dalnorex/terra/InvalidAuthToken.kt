/*
 * Another TerraError subtype, built from a message alone, with no fields.
 */
package co.dalnorex.terra

class InvalidAuthToken(message: String) : TerraError(message)
