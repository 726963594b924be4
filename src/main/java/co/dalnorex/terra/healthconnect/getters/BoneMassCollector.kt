/*
 * Gathers bone mass records from each Health Connect page into a set the caller supplies, with one
 * sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BoneMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BoneMassSampleS
import kotlinx.coroutines.flow.FlowCollector

class BoneMassCollector(
    private val boneMassSeries: MutableSet<BoneMassSampleS>
):FlowCollector<ReadRecordsResponse<BoneMassRecord>> {
    /**
     * Samples accumulate across calls in the shared set, so the caller reads it only after the
     * flow has finished; an empty page adds nothing.
     */
    override suspend fun emit(value: ReadRecordsResponse<BoneMassRecord>) {
        value.records.forEach{
            // Mass is stored in kilograms; the time field holds epoch
            // milliseconds.
            boneMassSeries.add(BoneMassSampleS(
                timestampInMilli = it.time.toEpochMilli(),
                boneMass = it.mass.inKilograms
            ))
        }
    }
}
