package co.dalnorex.terra.sensors

import android.content.Context
import android.content.SharedPreferences
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.LAST_STEPS_UPDATE
import co.dalnorex.terra.LAST_STEPS_VALUE
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.TerraData
import co.dalnorex.terra.models.Update
import java.time.Instant

class StepWorker(
    private val context: Context,
    private val params: WorkerParameters
) : CoroutineWorker(context,params), SensorEventListener {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val stepSensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
    private val prefs: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    override suspend fun doWork(): Result {

        // The listener is registered and success is returned at once, so the work finishes before
        // any reading arrives; the reading is handled later in onSensorChanged.
        sensorManager.registerListener(this, stepSensor, SensorManager.SENSOR_DELAY_FASTEST)

        return Result.success()
    }

    override fun onSensorChanged(event: SensorEvent?) {
        if (event == null)  return
        // A stored value of 0 means no baseline yet, so the first reading only records a baseline
        // and reports nothing.
        val last = prefs.getLong(LAST_STEPS_VALUE,0).toFloat()
        // With no stored time, the current time is used as the start of the reported interval.
        val lastDate = prefs.getLong(LAST_STEPS_UPDATE, Instant.now().toEpochMilli())
        val newVal = event.values.firstOrNull()

        // A reading at or below the baseline, as after a reboot resets the counter, becomes the
        // new baseline without a report.
        if (newVal != null && (newVal <= last || last.toInt() == 0)){
            // no new steps since the stored value (or no stored value yet, or the counter was reset):
            // just store the current value and time as the new baseline
            prefs.edit().putLong(LAST_STEPS_VALUE, newVal.toLong()).apply()
            prefs.edit().putLong(LAST_STEPS_UPDATE,Instant.now().toEpochMilli()).apply()
            sensorManager.unregisterListener(this)
            return
        }
        if (newVal == null) return

        // event.timestamp is nanoseconds since boot; convert it to wall-clock time
        val eventTime = Instant.ofEpochMilli(
            (System.currentTimeMillis() - SystemClock.elapsedRealtimeNanos() / 1000000) + event.timestamp / 1000000
        )

        // Reports only the delta, e.g. a baseline of 1200 and a reading of 1250 give 50 steps.
        val data = listOf(TerraData(
            value = (newVal - last).toDouble(),
            timestamp = eventTime
            ))

        prefs.edit().putLong(LAST_STEPS_UPDATE,Instant.now().toEpochMilli()).apply()
        prefs.edit().putLong(LAST_STEPS_VALUE,newVal.toLong()).apply()
        // The update covers the time from the previous stored update up to this event.
        Terra.updateHandler?.let { it(DataTypes.STEPS, Update(Instant.ofEpochMilli(lastDate), data)) }

        // One reading per registration; a reading that only resets the baseline unregisters too,
        // and the next run reports from it.
        sensorManager.unregisterListener(this)
    }

    override fun onAccuracyChanged(sensor: Sensor?, acc: Int) {
        Log.d(TAG, acc.toString())
    }

    companion object {
        const val TAG = "StepWorker"
    }

}
