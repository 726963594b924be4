package co.dalnorex.terra.backend.models

/**
 * The user a payload belongs to.
 */
data class TerraUser(
    var user_id: String? = null,
    var provider: String? = null,
    var reference_id: String? = null,
    var scopes: String? = null,
    var last_webhook_update: String? = null,
)
