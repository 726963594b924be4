/*
 * Holds a required status; users, scopes, full scopes, webhook intervals and message default to
 * null.
 */
package co.dalnorex.terra.models

data class InitialiseSDKModel(
    val status: String,
    val users: ArrayList<Users>? = null,
    val scopes: String? = null,
    val full_scopes: String? = null,
    val webhook_intervals: ArrayList<Int>? = null,
    val message: String? = null
)
