package co.dalnorex.terra

/**
 * Error for a request that got no answer from the backend
 */
class NoInternet(message: String = "No answer from the server, check the internet connection") : TerraError(message)
