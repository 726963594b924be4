package co.dalnorex.terra.enums

/**
 * The sources a user can connect. Each has its own resource name at the backend (Users.resource).
 */
enum class Connections {
    GOOGLE_FIT,
    SAMSUNG,
    FREESTYLE_LIBRE;

    /**
     * The match is exact and case-sensitive, so "googlefit" returns null. It maps each Resource
     * name back to its constant.
     */
    companion object {
        /**
         * The connection for a backend resource name, e.g. "GOOGLEFIT"; null for any other name.
         */
        fun fromResource(resource: String): Connections? = when (resource) {
            "GOOGLEFIT" -> GOOGLE_FIT
            "SAMSUNG" -> SAMSUNG
            "FREESTYLELIBRESDK" -> FREESTYLE_LIBRE
            else -> null
        }
    }
}
