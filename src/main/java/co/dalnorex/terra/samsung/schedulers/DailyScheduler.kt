package co.dalnorex.terra.samsung.schedulers

import android.content.Context
import android.content.SharedPreferences

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import co.dalnorex.terra.DAILY_TIMER
import co.dalnorex.terra.DEVID
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.LAST_UPDATE
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.samsung.SamsungHealthStoreManager
import co.dalnorex.terra.samsung.enums.HealthDataTypes

import java.time.Instant
import java.util.Date
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Background worker that uploads Samsung Health daily data once the saved interval has passed
 * since the last recorded upload.
 */
class DailyScheduler(val context: Context, private val workerParameters: WorkerParameters): CoroutineWorker(
    context,
    workerParameters
) {
    private val preferences: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)
    /**
     * Epoch seconds fixed at construction. It serves both as the default value and as the upload
     * mark written back.
     */
    private val now: Long = Instant.now().epochSecond
    override suspend fun doWork(): Result {

        val devId = preferences.getString(DEVID, "")

        if(devId == null || devId == ""){
            return Result.success()
        }

        val latch = CountDownLatch(1)
        var connected = false

        val manager = SamsungHealthStoreManager(context, devId, permissions = HealthDataTypes.DAILY.permissions, false){success, error ->
            connected = success
            latch.countDown()
        }

        try {
            // Waits at most 500 ms for the manager's connection callback. Without a connection by
            // then, the run is retried and the upload mark stays where it is.
            if (!latch.await(500, TimeUnit.MILLISECONDS) || !connected) return Result.retry()
        }
        catch(e: InterruptedException){
            return Result.retry()
        }

        // A missing key yields `now`, which triggers the early return below.
        val lastUploaded = preferences.getLong("$LAST_UPDATE.samsung.sdk.daily", now)

        // returns if last uploaded == now, i.e. connecting for the first time, after storing the
        // mark that the next run uploads from
        if(lastUploaded == now) {
            preferences.edit().putLong("$LAST_UPDATE.samsung.sdk.daily", now).apply()
            return Result.success()
        }

        // Milliseconds are converted to seconds. For example, the default 28,800,000 ms becomes
        // 28,800 s, which is 8 hours.
        val timer = preferences.getLong(DAILY_TIMER, EIGHT_HOURS) / 1000

        // Uses a strict comparison. For example, a mark at 1,000 with a 28,800 s timer needs `now`
        // of at least 29,801.
        if(lastUploaded + timer < now){
            val start = Date.from(Instant.ofEpochSecond(lastUploaded))
            val end = Date.from(Instant.now())

            manager.getDaily(start, end, true)

            // Stores this run's start time as the next window start.
            preferences.edit().putLong("$LAST_UPDATE.samsung.sdk.daily", now).apply()
        }

        return Result.success()
    }
}
