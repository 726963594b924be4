/*
 * Gathers basal metabolic rate records from each Health Connect page into a set the caller
 * supplies, with one sample per record holding its time and daily rate.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BasalMetabolicRateRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BMRSampleS
import kotlinx.coroutines.flow.FlowCollector

class BmrCollector(
    private val bmrSeries: MutableSet<BMRSampleS>
):FlowCollector<ReadRecordsResponse<BasalMetabolicRateRecord>> {
    /**
     * Each call adds to the same set, so it ends up holding every page's records.
     */
    override suspend fun emit(value: ReadRecordsResponse<BasalMetabolicRateRecord>) {
        value.records.forEach{
            // Rate is stored in kilocalories per day; the time field holds epoch milliseconds.
            bmrSeries.add(BMRSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                bmr = it.basalMetabolicRate.inKilocaloriesPerDay
            ))
        }
    }
}
