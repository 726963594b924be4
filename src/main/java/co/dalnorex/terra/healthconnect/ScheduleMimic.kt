/*
 * Pulls Health Connect data for one resource and decides, for each data type, whether enough time
 * has passed since that type's last stored update. doWork reads the dev id from the Terra
 * preferences and the "permissions" and "resource" values from the work input. It stops with
 * success when the dev id or Health Connect is unavailable, then walks the comma-separated
 * permission names. Each type keeps its own last-update timestamp in epoch seconds, keyed by type
 * and resource name, and its own timer decides whether the window from that timestamp to now is
 * read through HealthConnect. getForegroundInfo supplies the notification used when the work runs
 * in the foreground.
 */
package co.dalnorex.terra.healthconnect

import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationCompat
import androidx.health.connect.client.HealthConnectClient
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import co.dalnorex.terra.ACTIVITY_TIMER
import co.dalnorex.terra.BODY_TIMER
import co.dalnorex.terra.DAILY_TIMER
import co.dalnorex.terra.DEVID
import co.dalnorex.terra.EIGHT_HOURS
import co.dalnorex.terra.LAST_UPDATE
import co.dalnorex.terra.NUTRITION_TIMER
import co.dalnorex.terra.R
import co.dalnorex.terra.SLEEP_TIMER
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.enums.Permissions
import java.time.Instant
import java.util.Date

class ScheduleMimic(
  private val context: Context,
  private val workerParameters: WorkerParameters
) : CoroutineWorker(context, workerParameters) {

  private val preferences: SharedPreferences = context.getSharedPreferences(TerraManager.TERRA_PREFS, Context.MODE_PRIVATE)

  /**
   * Captured once when the worker is built, so every comparison in a run uses the same instant,
   * while timestamps stored after a fetch take a fresh Instant.now().
   */
  val now: Long = Instant.now().epochSecond

  override suspend fun getForegroundInfo(): ForegroundInfo {
    val builder = NotificationCompat.Builder(context, "co.dalnorex.terra.notification")
      .setContentTitle("Terra is requesting information from Health Connect")
      .setSmallIcon(R.drawable.terra_light)
    // The notification uses the "co.dalnorex.terra.notification" channel, which must already exist
    // for the foreground notification to show.
    return ForegroundInfo(100112, builder.build())
  }

  override suspend fun doWork(): ListenableWorker.Result {
    val inputData = workerParameters.inputData
    val values = inputData.keyValueMap

    val devId = preferences.getString(DEVID, "")

    // Returning success rather than failure keeps WorkManager from retrying while no dev id is
    // stored.
    if (devId == "" || devId == null) {
      return ListenableWorker.Result.success()
    }

    if (HealthConnectClient.getSdkStatus(context) != HealthConnectClient.SDK_AVAILABLE) {
      return ListenableWorker.Result.success()
    }

    // The input value must be a String of Permissions constant names joined by commas, such as
    // "ACTIVITY,SLEEP".
    val permissions: List<String> = (values["permissions"] as String).split(",")

    // One HealthConnect instance serves every type in this run; it gets an empty set and a
    // callback that ignores both arguments.
    val connect = HealthConnect(context, devId, emptySet(), null, null) { _, _ -> }
    val connection = values["resource"] as String
    // The non-null assertion throws if the resource string matches no Connections entry.
    val resource = Connections.fromResource(connection)!!

    for (permissionName in permissions) {
      // valueOf throws IllegalArgumentException for a name that is not an exact constant name,
      // including names with surrounding spaces.
      val per = Permissions.valueOf(permissionName)
      // Defaulting to now makes a missing key indistinguishable from a stored value equal to now,
      // which the check below relies on.
      val latest = preferences.getLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", now)

      // No previous update recorded: store the current time and skip reading this type this run
      if (latest == now) {
        preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", now).apply()
        continue
      }

      when (per) {
        Permissions.ACTIVITY -> {
          // Timers are stored in milliseconds and divided by 1000 to match epoch seconds; with a
          // 3,600,000 ms timer and latest 4,000 s before now, 3,600 + latest is less than now, so
          // the data is fetched.
          if (preferences.getLong(ACTIVITY_TIMER, EIGHT_HOURS) / 1000 + latest < now) {
            val start = Date.from(Instant.ofEpochSecond(latest))

            val end = Date.from(Instant.now())
            connect.getActivity(resource, start, end, true)
            // The new timestamp is written only after getActivity returns, so the next window
            // starts from when this fetch finished.
            preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()
          }
        }
        Permissions.DAILY -> {
          if (preferences.getLong(DAILY_TIMER, EIGHT_HOURS) / 1000 + latest < now) {
            val start = Date.from(Instant.ofEpochSecond(latest))
            val end = Date.from(Instant.now())
            connect.getDaily(resource, start, end, true)
            preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()

          }
        }
        Permissions.SLEEP -> {
          if (preferences.getLong(SLEEP_TIMER, EIGHT_HOURS) / 1000 + latest < now) {
            val start = Date.from(Instant.ofEpochSecond(latest))
            val end = Date.from(Instant.now())
            connect.getSleep(resource, start, end, true)
            preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()

          }
        }
        Permissions.NUTRITION -> {
          if (preferences.getLong(NUTRITION_TIMER, EIGHT_HOURS) / 1000 + latest < now) {
            val start = Date.from(Instant.ofEpochSecond(latest))
            val end = Date.from(Instant.now())
            connect.getNutrition(resource, start, end, true)
            preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()

          }
        }
        Permissions.BODY -> {
          if (preferences.getLong(BODY_TIMER, EIGHT_HOURS) / 1000 + latest < now) {
            val start = Date.from(Instant.ofEpochSecond(latest))
            val end = Date.from(Instant.now())
            connect.getBody(resource, start, end, true)
            preferences.edit().putLong("$LAST_UPDATE.${per.name.lowercase()}}.${resource.name}", Instant.now().epochSecond).apply()

          }
        }
        else -> {
          // Any other permission has nothing to fetch here; later entries in the list still are.
          continue
        }
      }
    }
    // Success is returned whether or not any type was fetched, so WorkManager does not retry this
    // run.
    return ListenableWorker.Result.success()
  }

  companion object {
    const val TAG = "HCScheduler"
  }
}
