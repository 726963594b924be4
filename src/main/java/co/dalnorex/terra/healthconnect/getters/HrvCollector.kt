/*
 * Gathers heart rate variability (RMSSD) records from each Health Connect page into a set the
 * caller supplies, with one sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeartRateVariabilityRmssdRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HRVSampleS
import kotlinx.coroutines.flow.FlowCollector

class HrvCollector(
    private val hrvSeries: MutableSet<HRVSampleS>
):FlowCollector<ReadRecordsResponse<HeartRateVariabilityRmssdRecord>>{
    /**
     * Samples from all pages pile up in the shared set, and a sample equal to one already present
     * is dropped because the set keeps only distinct entries.
     */
    override suspend fun emit(value: ReadRecordsResponse<HeartRateVariabilityRmssdRecord>) {
            value.records.forEach {
                // Value is in milliseconds; the time field holds epoch
                // milliseconds.
                hrvSeries.add(HRVSampleS(
                    hrv = it.heartRateVariabilityMillis,
                    timestampInMilli = it.time.toEpochMilli()
                ))
            }
    }
}
