/*
 * Checks the Samsung Health connection of TerraManager against a stub Samsung SDK and a stub
 * backend under Robolectric. Each test seeds rows with SamsungHealthApp.insert and then either
 * connects through connectSamsung or lets startTerra restore a user the backend already holds. It
 * then calls a getter through call and checks the normalized payload, or drives the WorkManager
 * schedulers with the test driver and inspects backend pushes and stored marks. The instants
 * today, morning, day and from place every seeded row inside the ranges the getters are asked for.
 * setUp grants every data type, so connecting succeeds unless connectionErrorCode is set.
 */
package co.dalnorex.terra

import android.content.Context
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.samsung.enums.HealthDataTypes
import com.samsung.android.sdk.healthdata.SamsungHealthApp
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.backend.BackendServer
import stubs.phone.Phone
import java.time.Instant
import java.time.temporal.ChronoUnit.DAYS
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class SamsungTest {
    private lateinit var backend: BackendServer

    /** UTC midnight of today, in milliseconds, and a time in the morning of that local day. */
    private val today = Instant.now().truncatedTo(DAYS).toEpochMilli()
    /**
     * timeZone is multiplied by 1000, so it is taken in seconds; morning is one hour after today
     * shifted back by that offset. For example, with an offset of 3600, morning equals today.
     */
    private val morning = today - timeZone * 1000L + 3_600_000
    /**
     * day is today in epoch seconds and is passed as both the start and the end to the day-ranged
     * getters.
     */
    private val day = today / 1000
    /**
     * from starts an hour before morning, so from to from + 86400 covers every seeded session, the
     * longest of which ends two hours after morning.
     */
    private val from = morning / 1000 - 3600

    @Before
    fun setUp() {
        backend = startBackend(intervals = listOf(0, 0, 0, 0, 0))
        startPhone()
        // Every permission in HealthDataTypes.ALL is granted, so initConnection succeeds unless a
        // test sets an error code.
        SamsungHealthApp.userGrants += HealthDataTypes.ALL.permissions.map { it.dataType }
    }

    @After
    fun tearDown() = backend.close()

    private fun connectSamsung(): TerraManager {
        val (activity, terra) = startTerra()
        val result = CompletableFuture<Pair<Boolean, TerraError?>>()
        terra.initConnection(Connections.SAMSUNG, TOKEN, activity) { ok, error -> result.complete(ok to error) }
        // This is asserted here so that every test using the manager starts from a successful
        // connection with no error.
        assertEquals(true to null, result.await())
        return terra
    }

    @Test
    fun initConnectionAuthenticatesAndGetsThePermissions() {
        val terra = connectSamsung()
        // The user id the manager reports is the one the backend created for resource SAMSUNG.
        assertEquals(backend.users.single { it.resource == "SAMSUNG" }.userId, terra.getUserId(Connections.SAMSUNG))
        // Only one user exists and, unlike the Libre user, its identifier is the bare Android ID.
        assertEquals(Phone.ANDROID_ID, backend.users.single().identifier)
    }

    @Test
    fun aConnectionFailureGivesTheErrorForItsCode() {
        val (activity, terra) = startTerra()
        // The same manager is reused; each code is set before its own initConnection, and the list
        // keeps the errors in code order.
        val errors = listOf(2, 4).map { code ->
            SamsungHealthApp.connectionErrorCode = code
            val result = CompletableFuture<TerraError?>()
            terra.initConnection(Connections.SAMSUNG, TOKEN, activity) { _, error -> result.complete(error) }
            result.await()!!
        }
        assertEquals("Platform not installed", errors[0].message)
        // Code 4 is checked by its error type, UnSupportedResource, rather than by its message.
        assertTrue(errors[1] is UnSupportedResource)
    }

    @Test
    fun getDailyNormalizesTheStepTrendAndHeartRate() {
        val terra = connectSamsung()
        // The step trend row for today supplies the 5000 steps asserted below.
        SamsungHealthApp.insert("com.samsung.shealth.step_daily_trend",
            mapOf("day_time" to today, "source_type" to -2, "count" to 5000, "calorie" to 210f, "distance" to 3500f))
        SamsungHealthApp.insert("com.samsung.health.heart_rate",
            mapOf("start_time" to morning, "heart_rate" to 64f), mapOf("start_time" to morning + 60_000, "heart_rate" to 80f))
        // day is passed as both ends, so exactly one payload is expected, and single() fails if
        // the range yields more.
        val daily = call<TerraDailyDataPayload> { terra.getDaily(Connections.SAMSUNG, day, day, false, it) }.second!!.data!!.single()
        assertEquals(5000.0, daily.distance_data!!.steps)
        // 72 is the mean of the two samples taken a minute apart: (64 + 80) / 2.
        assertEquals(72.0, daily.heart_rate_data!!.summary!!.avg_hr)
    }

    @Test
    fun getSleepNormalizesTheSessionAndItsStages() {
        val terra = connectSamsung()
        // A two-hour session starts at morning and is split below into two one-hour stages.
        SamsungHealthApp.insert("com.samsung.health.sleep", mapOf("start_time" to morning, "end_time" to morning + 7_200_000))
        SamsungHealthApp.insert("com.samsung.health.sleep_stage",
            mapOf("start_time" to morning, "end_time" to morning + 3_600_000, "stage" to 40003),
            mapOf("start_time" to morning + 3_600_000, "end_time" to morning + 7_200_000, "stage" to 40004))
        val sleep = call<TerraSleepDataPayload> { terra.getSleep(Connections.SAMSUNG, from, from + 86400, false, it) }.second!!.data!!.single()
        // Each stage lasts 3,600,000 ms, which is 3600 s; the two stage codes land one in deep
        // sleep and one in REM, an hour each.
        assertEquals(3600.0, sleep.sleep_durations_data!!.asleep!!.duration_deep_sleep_state_seconds)
        assertEquals(3600.0, sleep.sleep_durations_data!!.asleep!!.duration_REM_sleep_state_seconds)
    }

    @Test
    fun getBodyNormalizesWeightAndBloodPressure() {
        val terra = connectSamsung()
        SamsungHealthApp.insert("com.samsung.health.weight", mapOf("start_time" to morning, "weight" to 68.5f))
        SamsungHealthApp.insert("com.samsung.health.blood_pressure", mapOf("start_time" to morning, "systolic" to 120f, "diastolic" to 80f))
        val body = call<TerraBodyDataPayload> { terra.getBody(Connections.SAMSUNG, day, day, false, it) }.second!!.data!!.single()
        // Measurements may hold entries without a weight, so filtering on weight_kg must leave the
        // single 68.5 kg entry.
        assertEquals(68.5, body.measurements_data!!.measurements!!.mapNotNull { it.weight_kg }.single(), 0.001)
        // The blood pressure row becomes one sample that carries its systolic value as a double.
        assertEquals(120.0, body.blood_pressure_data!!.blood_pressure_samples!!.single().systolic_bp)
    }

    @Test
    fun getActivityNormalizesTheExercise() {
        val terra = connectSamsung()
        // A 30-minute exercise: its duration of 1,800,000 ms is expected as 1800 s below.
        SamsungHealthApp.insert("com.samsung.health.exercise", mapOf("start_time" to morning, "end_time" to morning + 1_800_000,
            "exercise_type" to 1002, "duration" to 1_800_000, "calorie" to 320f, "distance" to 5200f, "mean_heart_rate" to 141f))
        val activity = call<TerraActivityDataPayload> { terra.getActivity(Connections.SAMSUNG, from, from + 86400, false, it) }
            .second!!.data!!.single()
        // The exercise type number is expected verbatim, as a string, in the activity name.
        assertEquals("1002", activity.metadata!!.name)
        assertEquals(5200.0, activity.distance_data!!.summary!!.distance_meters!!, 0.001)
        assertEquals(1800.0, activity.active_durations_data!!.activity_seconds)
        assertEquals(141.0, activity.heart_rate_data!!.summary!!.avg_hr)
    }

    @Test
    fun toTheWebhookEachGetterAnswersTheReferenceItsDataIsHeldUnder() {
        val terra = connectSamsung()
        // With toWebhook set to true, each getter hands back a payload that holds a reference
        // instead of data; the pushes arrive later, so the check below polls.
        val references = mapOf<String, TerraDataPayload?>(
            "daily" to call { terra.getDaily(Connections.SAMSUNG, day, day, true, it) }.second,
            "sleep" to call { terra.getSleep(Connections.SAMSUNG, from, from + 86400, true, it) }.second,
            "body" to call { terra.getBody(Connections.SAMSUNG, day, day, true, it) }.second,
            "activity" to call { terra.getActivity(Connections.SAMSUNG, from, from + 86400, true, it) }.second,
        ).mapValues { it.value!!.reference!! }
        // For each type, at least one push under that type must carry the same reference.
        eventually { references.all { (type, reference) -> backend.pushed(type).any { it.reference == reference } } }
        // Exactly one daily push exists, and it carries the Android ID as its identifier.
        assertEquals(Phone.ANDROID_ID, backend.pushed("daily").single().identifier)
    }

    @Test
    fun getNutritionIsNotSupported() {
        val terra = connectSamsung()
        // The third element of call's result holds the error, and nutrition is refused with
        // UnSupportedResource.
        assertTrue(call<TerraNutritionDataPayload> { terra.getNutrition(Connections.SAMSUNG, day, day, false, it) }.third is UnSupportedResource)
    }

    @Test
    fun aRestoredConnectionSchedulesUploadsThatPushSinceTheLastMark() {
        val app = RuntimeEnvironment.getApplication()
        // The user already exists on the backend, so startTerra restores the Samsung connection
        // without initConnection and schedules the uploads.
        backend.addUser(DEV_ID, "SAMSUNG", Phone.ANDROID_ID)
        SamsungHealthApp.insert("com.samsung.shealth.step_daily_trend", mapOf("day_time" to today, "source_type" to -2, "count" to 4321))
        startTerra()
        val workManager = WorkManager.getInstance(app)
        // There are four unique periodic works, one per type; names[1] is the daily one.
        val names = listOf("activity", "daily", "body", "sleep").map { "co.dalnorex.samsung.sdk.$it.scheduler" }
        eventually { names.all { workManager.getWorkInfosForUniqueWork(it).get().isNotEmpty() } }
        val daily = workManager.getWorkInfosForUniqueWork(names[1]).get().single()
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        // Releasing the daily work once makes it store its mark without pushing anything.
        driver.setAllConstraintsMet(daily.id)
        // The first run only stores its mark.
        eventually { workManager.ranSince(daily) }
        assertTrue(backend.pushed("daily").isEmpty())
        // aSchedulerWithoutAConnectionKeepsItsMark writes the mark in epoch seconds; sleeping past
        // a second puts the next run after the stored mark.
        Thread.sleep(1100)
        // Both the period delay and the constraints have to be met before the periodic work runs a
        // second time.
        driver.setPeriodDelayMet(daily.id)
        driver.setAllConstraintsMet(daily.id)
        eventually { backend.pushed("daily").isNotEmpty() }
        val push = backend.pushed("daily").single()
        // A scheduled push is flagged as triggered by the scheduler, and its data serializes the
        // restored row's 4321 steps.
        assertTrue(push.triggeredByScheduler)
        assertTrue(push.data.contains("\"steps\":4321"))
    }

    @Test
    fun theSchedulersLeaveTheConnectedManagersGrantsInPlace() {
        val app = RuntimeEnvironment.getApplication()
        backend.addUser(DEV_ID, "SAMSUNG", Phone.ANDROID_ID)
        SamsungHealthApp.insert("com.samsung.shealth.step_daily_trend", mapOf("day_time" to today, "source_type" to -2, "count" to 4321))
        SamsungHealthApp.insert("com.samsung.health.weight", mapOf("start_time" to morning, "weight" to 68.5f))
        val (_, terra) = startTerra()
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        val preferences = app.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // Each scheduler connects its own manager for its own types, then stores its mark; sleep runs last.
        for (type in listOf("activity", "daily", "body", "sleep")) {
            val name = "co.dalnorex.samsung.sdk.$type.scheduler"
            eventually { workManager.getWorkInfosForUniqueWork(name).get().isNotEmpty() }
            // Only this type's work is released, and the loop waits for its mark before moving on
            // to the next type.
            driver.setAllConstraintsMet(workManager.getWorkInfosForUniqueWork(name).get().single().id)
            eventually { preferences.contains("co.dalnorex.last.update.samsung.sdk.$type") }
        }
        // After all four schedulers have run, the manager from startTerra still reads both the
        // daily steps and the body weight, so its grants were not dropped.
        val daily = call<TerraDailyDataPayload> { terra.getDaily(Connections.SAMSUNG, day, day, false, it) }.second!!.data!!.single()
        assertEquals(4321.0, daily.distance_data!!.steps)
        val body = call<TerraBodyDataPayload> { terra.getBody(Connections.SAMSUNG, day, day, false, it) }.second!!.data!!.single()
        assertEquals(68.5, body.measurements_data!!.measurements!!.mapNotNull { it.weight_kg }.single(), 0.001)
    }

    @Test
    fun aSchedulerWithoutAConnectionKeepsItsMark() {
        val app = RuntimeEnvironment.getApplication()
        backend.addUser(DEV_ID, "SAMSUNG", Phone.ANDROID_ID)
        startTerra()
        val workManager = WorkManager.getInstance(app)
        val name = "co.dalnorex.samsung.sdk.daily.scheduler"
        eventually { workManager.getWorkInfosForUniqueWork(name).get().isNotEmpty() }
        val daily = workManager.getWorkInfosForUniqueWork(name).get().single()
        val preferences = app.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        // The mark is set one day back, in epoch seconds.
        val mark = Instant.now().minus(1, DAYS).epochSecond
        preferences.edit().putLong("co.dalnorex.last.update.samsung.sdk.daily", mark).apply()
        // Code 1 makes the Samsung connection fail during the scheduled run.
        SamsungHealthApp.connectionErrorCode = 1
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(daily.id)
        eventually { workManager.ranSince(daily) }
        // The failed run leaves the mark untouched, so the next run still starts from it.
        assertEquals(mark, preferences.getLong("co.dalnorex.last.update.samsung.sdk.daily", 0))
    }
}
