/*
 * Collects lean body mass records from each Health Connect page into a set the caller supplies, as
 * samples of time and kilograms.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.LeanBodyMassRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.LeanBodySampleS
import kotlinx.coroutines.flow.FlowCollector

class LeanBodyMassCollector(
    private val leanBodySeries: MutableSet<LeanBodySampleS>
):FlowCollector<ReadRecordsResponse<LeanBodyMassRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<LeanBodyMassRecord>) {
        value.records.forEach {
            // Mass is converted to kilograms whatever unit it was stored in, and time becomes
            // epoch milliseconds.
            leanBodySeries.add(LeanBodySampleS(
                timestampInMilli = it.time.toEpochMilli(),
                leanBodyMass = it.mass.inKilograms
            ))
        }
    }
}
