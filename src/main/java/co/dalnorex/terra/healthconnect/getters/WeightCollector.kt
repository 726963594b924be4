/*
 * Gathers weight records from each Health Connect page into a set the caller supplies, with one
 * sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.WeightSampleS
import kotlinx.coroutines.flow.FlowCollector

class WeightCollector(
    private val weightSeries: MutableSet<WeightSampleS>
):FlowCollector<ReadRecordsResponse<WeightRecord>> {
    /**
     * Each call adds to the same set, so it holds every page's records once the flow ends; an
     * empty page adds nothing.
     */
    override suspend fun emit(value: ReadRecordsResponse<WeightRecord>) {
        value.records.forEach {
            // Weight is stored in kilograms, and the time field holds epoch
            // milliseconds.
            weightSeries.add(WeightSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                weight = it.weight.inKilograms
            ))
        }
    }
}
