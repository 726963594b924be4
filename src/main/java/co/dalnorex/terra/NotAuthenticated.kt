package co.dalnorex.terra

/**
 * class NotAuthenticated
 *
 * Error for a user that is not authenticated
 *
 */
class NotAuthenticated(message: String) : TerraError(message)
