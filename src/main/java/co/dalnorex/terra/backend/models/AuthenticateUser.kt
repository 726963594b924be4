package co.dalnorex.terra.backend.models

/**
 * The backend's answer to authenticateUser: the new user, or a message when it refused.
 */
data class AuthenticateUser(
    var status: String? = null,
    var user_id: String? = null,
    var resource: String? = null,
    var message: String? = null,
)
