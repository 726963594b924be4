/*
 * Converts blood glucose records from Health Connect pages into samples of time and millimoles per
 * liter, gathered in a set the caller supplies.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BloodGlucoseRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BloodGlucoseSampleS
import kotlinx.coroutines.flow.FlowCollector

class BloodGlucoseCollector(
    private val bloodGlucoseSeries: MutableSet<BloodGlucoseSampleS>
):FlowCollector<ReadRecordsResponse<BloodGlucoseRecord>> {
    /**
     * This is called once per emitted page, and samples accumulate in the shared set; an empty
     * page adds nothing.
     */
    override suspend fun emit(value: ReadRecordsResponse<BloodGlucoseRecord>) {
        value.records.forEach {
            bloodGlucoseSeries.add(BloodGlucoseSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                bloodGlucodeLevel = it.level.inMillimolesPerLiter
            ))
        }
    }
}
