package co.dalnorex.terra.backend.enums

/**
 * The resources a user can be authenticated for through TerraClient, with the name the backend
 * takes in its resource parameter.
 */
enum class Resource(val resource: String) {
    /**
     * These strings are exactly the names that Connections.fromResource accepts.
     */
    GOOGLE_FIT("GOOGLEFIT"),
    SAMSUNG("SAMSUNG"),
    FREESTYLE_LIBRE("FREESTYLELIBRESDK"),
}
