package co.dalnorex.terra.backend.models

/**
 * Both default to null; unit is stored as an Int code, not a name.
 */
data class TerraQuantityData (

    // Unit of the scalar amount.
    var unit: Int? = null,
    // Amount (scalar).
    var amount: Double? = null
)
