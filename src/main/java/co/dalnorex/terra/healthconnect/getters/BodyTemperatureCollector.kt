/*
 * Gathers body temperature records from each Health Connect page into a set the caller supplies,
 * with one sample per record.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.records.BodyTemperatureRecord
import androidx.health.connect.client.response.ReadRecordsResponse
import co.dalnorex.terra.healthconnect.models.BodyTemperatureS
import kotlinx.coroutines.flow.FlowCollector

class BodyTemperatureCollector(
    private val bodyTempSeries: MutableSet<BodyTemperatureS>
): FlowCollector<ReadRecordsResponse<BodyTemperatureRecord>> {
    override suspend fun emit(value: ReadRecordsResponse<BodyTemperatureRecord>) {
        value.records.forEach{
            // Temperature is converted to Celsius whatever unit it was recorded in, and time to
            // epoch milliseconds; equal samples are kept once.
            bodyTempSeries.add(
                BodyTemperatureS(
                    timestampInMilli = it.time.toEpochMilli(),
                    temperature = it.temperature.inCelsius
                )
            )
        }
    }
}
