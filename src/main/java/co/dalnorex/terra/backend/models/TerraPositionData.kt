package co.dalnorex.terra.backend.models

/**
 * Collections default to empty rather than null but stay nullable, so readers must handle both.
 * Position samples are a Set, so samples equal under equals are kept once.
 */
data class TerraPositionData (

    // Start position of the user in latitude and longitude.
    var start_pos_lat_lng_deg: List<Double>? = emptyList(),
    // Position samples during activity.
    var position_samples: Set<PositionSample>? = emptySet(),
    // The calculated centre of all positions during the activity in latitude and longitude.
    var centre_pos_lat_lng_deg: List<Double>? = emptyList(),
    // End position of the user in latitude and longitude.
    var end_pos_lat_lng_deg: List<Double>? = emptyList()
)
