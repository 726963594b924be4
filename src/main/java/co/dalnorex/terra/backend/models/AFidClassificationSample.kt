/*
 * Holds one timestamped afib_classification value; both fields start null.
 */
package co.dalnorex.terra.backend.models

data class AFidClassificationSample(
    var timestamp: String? = null,
    var afib_classification: Int? = null,
)
