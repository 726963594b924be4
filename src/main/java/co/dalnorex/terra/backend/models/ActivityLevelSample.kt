/*
 * Holds one timestamped activity level; either field may stay null.
 */
package co.dalnorex.terra.backend.models

data class ActivityLevelSample(
    var timestamp: String? = null,
    var level: Int? = null,
)
