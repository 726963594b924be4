package co.dalnorex.terra.models

/**
 * Information about the current user
 * @property user_id User ID
 * @property reference_id [reference_id] that was passed in
 * @property message Message from the server
 * @property status Status of the request
 */
data class InitUserModel (
    var user_id: String? = null,
    var reference_id: String? = null,
    var message: String? = null,
    var status: String? = null
)
