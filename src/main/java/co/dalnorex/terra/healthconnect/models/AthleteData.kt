/*
 * Holds a mutable profile whose three text fields may each be null.
 */
package co.dalnorex.terra.healthconnect.models

data class AthleteData(
  var username: String?,
  var gender: String?,
  var dateOfBirth: String?
)
