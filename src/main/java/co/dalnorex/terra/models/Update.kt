package co.dalnorex.terra.models

import java.time.Instant

/**
 * Updated values and when they were last changed
 * @property lastUpdated the last time this value was changed
 * @property samples All values that have been changed.
 */
data class Update(
    var lastUpdated: Instant,
    var samples: List<TerraData>
)
