/*
 * Collects body fat records from each Health Connect page into a set the caller supplies, as
 * samples of time and percentage.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyFatRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyFatSampleS
import kotlinx.coroutines.flow.FlowCollector

class BodyFatCollector(
    private val bodyFatSeries: MutableSet<BodyFatSampleS>
):FlowCollector<ReadRecordsResponse<BodyFatRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyFatRecord>) {
        value.records.forEach {
            // The percentage is passed through as its raw value with no unit conversion, and time
            // becomes epoch milliseconds.
            bodyFatSeries.add(BodyFatSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                bodyFat = it.percentage.value
            ))
        }
    }
}
