/*
 * Gathers height records from each Health Connect page into a set the caller supplies, with one
 * sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.HeightSampleS
import kotlinx.coroutines.flow.FlowCollector

class HeightCollector(
    private val heightSeries: MutableSet<HeightSampleS>
):FlowCollector<ReadRecordsResponse<HeightRecord>> {
    /**
     * Every call adds to the same set, so the caller sees all pages together once the flow
     * completes; an empty page adds nothing.
     */
    override suspend fun emit(value: ReadRecordsResponse<HeightRecord>) {
        value.records.forEach {
            // Height is stored in meters; the time field holds epoch
            // milliseconds.
            heightSeries.add(HeightSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                height = it.height.inMeters
            ))
        }
    }
}
