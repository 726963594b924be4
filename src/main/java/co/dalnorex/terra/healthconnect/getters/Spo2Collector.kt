/*
 * Collects oxygen saturation records from each Health Connect page into a set the caller supplies,
 * with one sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.OxygenSaturationRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.Spo2SampleS
import kotlinx.coroutines.flow.FlowCollector

class Spo2Collector(
    private val oxygenSatSeries: MutableSet<Spo2SampleS>
):FlowCollector<ReadRecordsResponse<OxygenSaturationRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<OxygenSaturationRecord>) {
        value.records.forEach{
            // The percentage is passed through as its raw value unchanged, and time becomes epoch
            // milliseconds.
            oxygenSatSeries.add(
                Spo2SampleS(Spo2Percentage = it.percentage.value, timestampInMilli = it.time.toEpochMilli())
            )
        }
    }
}
