/*
 * Swim summary whose fields all default to null, so partial records are allowed. The generated
 * data-class equality would compare the lengths array by reference, so equals and hashCode are
 * written to use its Lap elements instead, keeping hashes equal for equal objects.
 */
package co.dalnorex.terra.samsung

data class SwimmingDataModel(
    val pool_length: Int? = null,
    val pool_length_unit: String? = null,
    val total_distance: Float? = null,
    val total_duration: Int? = null,
    val lengths: Array<Lap>? = null,
) {
    // Laps are compared by content rather than by array reference
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SwimmingDataModel

        if (pool_length != other.pool_length) return false
        if (pool_length_unit != other.pool_length_unit) return false
        if (total_distance != other.total_distance) return false
        if (total_duration != other.total_duration) return false
        if (!lengths.contentEquals(other.lengths)) return false

        return true
    }

    override fun hashCode(): Int {
        // Nulls hash to 0, as contentHashCode does for a null lengths.
        var result = pool_length ?: 0
        result = 31 * result + (pool_length_unit?.hashCode() ?: 0)
        result = 31 * result + (total_distance?.hashCode() ?: 0)
        result = 31 * result + (total_duration ?: 0)
        result = 31 * result + lengths.contentHashCode()
        return result
    }
}
