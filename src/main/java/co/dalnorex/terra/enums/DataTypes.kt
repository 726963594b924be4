package co.dalnorex.terra.enums

import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.TotalCaloriesBurnedRecord
import kotlin.reflect.KClass

/**
 * Each type names one Health Connect record class. The lookup keyed on that class assumes no two
 * entries share a class, because associateBy keeps only the last.
 */
enum class DataTypes(val dataType: KClass<out Record>) {
    STEPS(StepsRecord::class),
    HEART_RATE(HeartRateRecord::class),
    CALORIES(TotalCaloriesBurnedRecord::class),
    DISTANCE(DistanceRecord::class);

    companion object {
        // Lookup from Health Connect record class to its data type
        private val map = values().associateBy(DataTypes::dataType)

        /** The data type of a changed record; null for a record class that none of them names. */
        fun fromRecord(record: Record): DataTypes? = map[record::class]
    }
}
