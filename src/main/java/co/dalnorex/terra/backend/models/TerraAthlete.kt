/*
 * Carries an athlete's profile details: names, gender and sex, birth date, biography, email and
 * location.
 */
package co.dalnorex.terra.backend.models

/**
 * Every field is a nullable var that defaults to null, so a partial profile can be built.
 */
data class TerraAthlete(
    var first_name: String? = null,
    var last_name: String? = null,
    var gender: String? = null,
    var sex: String? = null,
    var date_of_birth: String? = null,
    var bio: String? = null,
    var email: String? = null,
    var city: String? = null,
    var state: String? = null,
    var country: String? = null
)
