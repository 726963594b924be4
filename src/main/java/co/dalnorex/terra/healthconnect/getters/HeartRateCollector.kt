/*
 * Flattens heart rate series records from Health Connect pages into single beats-per-minute
 * samples in a set the caller supplies.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRSampleS
import kotlinx.coroutines.flow.FlowCollector

class HeartRateCollector(
    private val hrSeries: MutableSet<HRSampleS>
) : FlowCollector<ReadRecordsResponse<HeartRateRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<HeartRateRecord>) {
        // Each record may hold many samples, each with its own time, so two records of 3 and 2
        // samples yield up to 5 set entries.
        value.records.forEach { r ->
            r.samples.forEach { sample ->
                hrSeries.add(HRSampleS(
                    hr = sample.beatsPerMinute,
                    timestampInMilli = sample.time.toEpochMilli()
                ))
            }
        }
    }
}
