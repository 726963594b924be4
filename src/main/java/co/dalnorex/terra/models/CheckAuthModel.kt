package co.dalnorex.terra.models

/**
 * Information about the current session
 * @property status Status of the session
 * @property message Optional message specifying the type of error
 */
data class CheckAuthModel(
    var status: String,
    var message: String? = null
)
