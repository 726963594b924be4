/*
 * Turns pages of blood pressure records into samples, one per record, gathered in a set the caller
 * supplies and reads once collection ends.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodPressureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodPressureSampleS
import kotlinx.coroutines.flow.FlowCollector

class BloodPressureCollector(
    private val bloodPressureSeries: MutableSet<BloodPressureSampleS>
):FlowCollector<ReadRecordsResponse<BloodPressureRecord>> {
    /**
     * A sample equal to one already in the set is not added twice, since the set keeps only
     * distinct entries.
     */
    override suspend fun emit(value: ReadRecordsResponse<BloodPressureRecord>) {
        value.records.forEach {
            // Both systolic and diastolic are converted to millimeters of mercury;
            // time is epoch milliseconds.
            bloodPressureSeries.add(BloodPressureSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                systolic = it.systolic.inMillimetersOfMercury,
                diastolic = it.diastolic.inMillimetersOfMercury
            ))
        }
    }
}
