/*
 * Robolectric tests of the Health Connect path, run against a stub Health Connect service and a
 * stub backend. connectHealthConnect grants a chosen set of read permissions, insertAsGoogleFit
 * stores records as written by Google Fit, and call blocks on a getter's callback, returning its
 * success flag, payload and error. The tests check availability and the settings intent, the
 * permission flow, how each getter normalizes its records, partial grants, webhook references,
 * unsupported and unconnected sources, thread growth, and the WorkManager "mimic" work that pushes
 * new records after a restored connection.
 */
package co.dalnorex.terra

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.HeightRecord
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.WeightRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Energy
import androidx.health.connect.client.units.Length
import androidx.health.connect.client.units.Mass
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.dalnorex.terra.backend.models.TerraActivityDataPayload
import co.dalnorex.terra.backend.models.TerraBodyDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraNutritionDataPayload
import co.dalnorex.terra.backend.models.TerraSleepDataPayload
import co.dalnorex.terra.enums.Connections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import stubs.backend.BackendServer
import stubs.healthconnect.HealthConnectService
import stubs.phone.Phone
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.time.temporal.ChronoUnit.DAYS
import java.util.concurrent.CompletableFuture
import kotlin.reflect.KClass

/**
 * Provides Android components, including WorkManager's test setup, on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    /**
     * A fresh backend per test, closed in tearDown; one test replaces it with its own.
     */
    private lateinit var backend: BackendServer

    /** UTC midnight at the start of yesterday; the getters' day windows start at `yesterday`. */
    private val day = Instant.now().truncatedTo(DAYS).minus(1, DAYS).epochSecond
    /**
     * Moves day back by timeZone seconds. With timeZone 3600, yesterday is 23:00 UTC on the day
     * before day.
     */
    private val yesterday = Instant.ofEpochSecond(day - timeZone)
    /**
     * The start, in epoch seconds, of the 24-hour windows passed as from to from + 86400.
     */
    private val from = yesterday.epochSecond
    /**
     * Offsets from yesterday, so at(3600) is one hour into the window.
     */
    private fun at(seconds: Long) = yesterday.plusSeconds(seconds)
    /**
     * Builds the read-permission strings for the given record types, in the same form
     * HCPermissions uses.
     */
    private fun read(vararg types: KClass<out Record>) = types.map { HealthPermission.getReadPermission(it) }.toSet()

    @Before
    fun setUp() {
        backend = startBackend(intervals = listOf(0, 0, 0, 0, 0))
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun healthConnectIsAvailableAndItsSettingsOpen() {
        // Only this test starts the phone itself; the others go through connectHealthConnect.
        startPhone()
        val (activity, _) = startTerra()
        assertTrue(Terra.isHealthConnectAvailable(activity))
        // Opening from an activity must start an activity with the settings action.
        Terra.openHealthConnect(activity)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // From the application too, in a task of its own.
        Terra.openHealthConnect(activity.application)
        assertEquals(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS, shadowOf(activity.application).nextStartedActivity.action)
    }

    @Test
    fun initConnectionAsksForPermissionsAndCompletesOnTheGrant() {
        // Only the steps permission is granted during connection.
        val (_, terra) = connectHealthConnect(read(StepsRecord::class))
        val granted = CompletableFuture<Set<String>>()
        terra.allGivenPermissions { granted.complete(it) }
        // The set given to the callback must hold an entry equal to "READ_STEPS".
        assertTrue(granted.await().contains("READ_STEPS"))
    }

    @Test
    fun initConnectionWithoutHealthConnectFailsAsUnavailable() {
        startPhone()
        // With the service marked unavailable, connecting must fail instead of asking for
        // permissions.
        ShadowServiceManager.setServiceAvailability(Context.HEALTHCONNECT_SERVICE, false)
        val (activity, terra) = startTerra()
        val result = CompletableFuture<TerraError?>()
        terra.initConnection(Connections.GOOGLE_FIT, TOKEN, activity) { _, error -> result.complete(error) }
        assertTrue(result.await() is HealthConnectUnavailable)
    }

    @Test
    fun getDailyNormalizesTheStepsAndHeartRateOfTheDay() {
        // Grants steps and heart rate, the two types this daily read is checked for.
        val (_, terra) = connectHealthConnect(read(StepsRecord::class, HeartRateRecord::class))
        // 1200 steps between hours one and two, and two heart-rate records holding one sample
        // each, 60 and 90.
        insertAsGoogleFit(
            StepsRecord(at(3600), UTC, at(7200), UTC, 1200, Metadata.manualEntry()),
            HeartRateRecord(at(3600), UTC, at(3700), UTC, listOf(HeartRateRecord.Sample(at(3600), 60)), Metadata.manualEntry()),
            HeartRateRecord(at(4600), UTC, at(4700), UTC, listOf(HeartRateRecord.Sample(at(4650), 90)), Metadata.manualEntry()),
        )
        // One record a page: the heart rate comes in two pages.
        HealthConnectService.pageSize = 1
        // Passing day as both start and end gives a single daily entry.
        val (ok, payload, _) = call<TerraDailyDataPayload> { terra.getDaily(Connections.GOOGLE_FIT, day, day, false, it) }
        val daily = payload!!.data!!.single()
        assertTrue(ok)
        // Steps are summed to 1200.0. The maximum of 60 and 90 is 90.0. Two samples prove that
        // both pages were collected.
        assertEquals(1200.0, daily.distance_data!!.steps)
        assertEquals(90.0, daily.heart_rate_data!!.summary!!.max_hr)
        assertEquals(2, daily.heart_rate_data!!.detailed!!.hr_samples!!.size)
    }

    @Test
    fun aPartialGrantLeavesTheRefusedTypesEmpty() {
        // Heart rate is inserted below but not granted.
        val (_, terra) = connectHealthConnect(read(StepsRecord::class))
        insertAsGoogleFit(
            StepsRecord(at(3600), UTC, at(7200), UTC, 800, Metadata.manualEntry()),
            HeartRateRecord(at(3600), UTC, at(3700), UTC, listOf(HeartRateRecord.Sample(at(3600), 70)), Metadata.manualEntry()),
        )
        // The refused type must not fail the read; the steps still arrive.
        val daily = call<TerraDailyDataPayload> { terra.getDaily(Connections.GOOGLE_FIT, day, day, false, it) }.second!!.data!!.single()
        assertEquals(800.0, daily.distance_data!!.steps)
        // No heart-rate permission means no summary value and no samples, rather than zeros.
        assertEquals(null, daily.heart_rate_data!!.summary!!.max_hr)
        assertTrue(daily.heart_rate_data!!.detailed!!.hr_samples!!.isEmpty())
    }

    @Test
    fun getSleepNormalizesTheSessionAndItsStages() {
        val (_, terra) = connectHealthConnect(read(SleepSessionRecord::class))
        // A two-hour session: 1800 s of light sleep, then 5400 s of deep sleep.
        insertAsGoogleFit(SleepSessionRecord(at(3600), UTC, at(3600 + 7200), UTC, Metadata.manualEntry(), stages = listOf(
            SleepSessionRecord.Stage(at(3600), at(3600 + 1800), SleepSessionRecord.STAGE_TYPE_LIGHT),
            SleepSessionRecord.Stage(at(3600 + 1800), at(3600 + 7200), SleepSessionRecord.STAGE_TYPE_DEEP),
        )))
        val sleep = call<TerraSleepDataPayload> { terra.getSleep(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
            .second!!.data!!.single()
        // Deep sleep is 7200 - 1800 = 5400 seconds.
        assertEquals(5400.0, sleep.sleep_durations_data!!.asleep!!.duration_deep_sleep_state_seconds)
        // Asleep time covers both stages: 1800 + 5400 = 7200 seconds.
        assertEquals(7200.0, sleep.sleep_durations_data!!.asleep!!.duration_asleep_state_seconds)
    }

    @Test
    fun getBodyNormalizesWeightAndHeight() {
        val (_, terra) = connectHealthConnect(read(WeightRecord::class, HeightRecord::class))
        // Weight stays in kilograms; 1.8 m of height must come out as 180 cm.
        insertAsGoogleFit(
            WeightRecord(at(3600), UTC, Mass.kilograms(72.5), Metadata.manualEntry()),
            HeightRecord(at(3600), UTC, Length.meters(1.8), Metadata.manualEntry()),
        )
        val body = call<TerraBodyDataPayload> { terra.getBody(Connections.GOOGLE_FIT, day, day, false, it) }.second!!.data!!.single()
        val measurements = body.measurements_data!!.measurements!!
        // Weight and height may sit in separate measurement entries, so each is picked out by the
        // one entry that holds it.
        assertEquals(72.5, measurements.mapNotNull { it.weight_kg }.single(), 0.001)
        assertEquals(180.0, measurements.mapNotNull { it.height_cm }.single(), 0.001)
    }

    @Test
    fun getActivityNormalizesTheWorkoutWithWhatHappenedInIt() {
        val (_, terra) = connectHealthConnect(read(ExerciseSessionRecord::class, DistanceRecord::class, HeartRateRecord::class))
        // A running session from at(3600) to at(5400), 1800 s long, covering 5000 m, with one
        // heart-rate sample of 150 inside it.
        insertAsGoogleFit(
            ExerciseSessionRecord(at(3600), UTC, at(5400), UTC, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_RUNNING, exerciseRoute = null),
            DistanceRecord(at(3600), UTC, at(5400), UTC, Length.meters(5000.0), Metadata.manualEntry()),
            HeartRateRecord(at(3600), UTC, at(3700), UTC, listOf(HeartRateRecord.Sample(at(3600), 150)), Metadata.manualEntry()),
        )
        val activity = call<TerraActivityDataPayload> { terra.getActivity(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
            .second!!.data!!.single()
        // The exercise type constant is reported by its name, "running".
        assertEquals("running", activity.metadata!!.name)
        assertEquals(5000.0, activity.distance_data!!.summary!!.distance_meters!!, 0.001)
        assertEquals(1800.0, activity.active_durations_data!!.activity_seconds)
        // With one sample, the average heart rate equals it: 150.0.
        assertEquals(150.0, activity.heart_rate_data!!.summary!!.avg_hr)
    }

    @Test
    fun getNutritionNormalizesTheMeals() {
        val (_, terra) = connectHealthConnect(read(NutritionRecord::class))
        // One meal of 350 kcal and 12 g of protein. The summary must reflect it.
        insertAsGoogleFit(NutritionRecord(at(3600), UTC, at(3900), UTC, Metadata.manualEntry(), name = "porridge",
            energy = Energy.kilocalories(350.0), protein = Mass.grams(12.0)))
        val nutrition = call<TerraNutritionDataPayload> { terra.getNutrition(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
            .second!!.data!!.single()
        assertEquals("porridge", nutrition.meals!!.single().name)
        assertEquals(350.0, nutrition.summary!!.macros!!.calories!!, 0.001)
        assertEquals(12.0, nutrition.summary!!.macros!!.protein_g!!, 0.001)
    }

    @Test
    fun toTheWebhookEachGetterAnswersTheReferenceItsDataIsHeldUnder() {
        // Steps is the only type granted and the only one with data; the other getters push empty
        // results.
        val (_, terra) = connectHealthConnect(read(StepsRecord::class))
        insertAsGoogleFit(StepsRecord(at(3600), UTC, at(7200), UTC, 300, Metadata.manualEntry()))
        // With toWebhook true, each payload carries only the reference under which its data was
        // pushed.
        val references = mapOf<String, TerraDataPayload?>(
            "daily" to call { terra.getDaily(Connections.GOOGLE_FIT, from, from + 86400, true, it) }.second,
            "sleep" to call { terra.getSleep(Connections.GOOGLE_FIT, from, from + 86400, true, it) }.second,
            "body" to call { terra.getBody(Connections.GOOGLE_FIT, from, from + 86400, true, it) }.second,
            "activity" to call { terra.getActivity(Connections.GOOGLE_FIT, from, from + 86400, true, it) }.second,
            "nutrition" to call { terra.getNutrition(Connections.GOOGLE_FIT, from, from + 86400, true, it) }.second,
        ).mapValues { it.value!!.reference!! }
        // Every type's reference must turn up among the backend's pushes of that type, empty
        // pushes included.
        eventually { references.all { (type, reference) -> backend.pushed(type).any { it.reference == reference } } }
        val daily = backend.pushed("daily").single()
        // Google Fit pushes are identified by ANDROID_ID plus "gsdk".
        assertEquals(Phone.ANDROID_ID + "gsdk", daily.identifier)
        // A direct call, not the scheduler, made these pushes.
        assertFalse(daily.triggeredByScheduler)
        // The pushed JSON holds the 300 inserted steps.
        assertTrue(daily.data.contains("\"steps\":300"))
    }

    @Test
    fun freestyleLibreAndAnUnconnectedSourceFail() {
        val (_, terra) = connectHealthConnect(read(StepsRecord::class))
        // FreeStyle Libre data is not read through these getters. Samsung was never connected, so
        // it is refused as unauthorised.
        assertTrue(call<TerraDailyDataPayload> { terra.getDaily(Connections.FREESTYLE_LIBRE, day, day, false, it) }.third is UnSupportedResource)
        assertTrue(call<TerraDailyDataPayload> { terra.getDaily(Connections.SAMSUNG, day, day, false, it) }.third is Unauthorised)
    }

    @Test
    fun repeatedReadsLeaveNoThreadsBehind() {
        val (_, terra) = connectHealthConnect(read(StepsRecord::class))
        // Counts the threads alive right now.
        val threads = { Thread.getAllStackTraces().keys.count { it.isAlive } }
        fun readAll() {
            call<TerraDailyDataPayload> { terra.getDaily(Connections.GOOGLE_FIT, day, day, false, it) }
            call<TerraSleepDataPayload> { terra.getSleep(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
            call<TerraBodyDataPayload> { terra.getBody(Connections.GOOGLE_FIT, day, day, false, it) }
            call<TerraActivityDataPayload> { terra.getActivity(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
            call<TerraNutritionDataPayload> { terra.getNutrition(Connections.GOOGLE_FIT, from, from + 86400, false, it) }
        }
        // A warm-up round, so that pools created on first use are counted in before.
        readAll()
        val before = threads()
        // Three more rounds of five reads each may add at most four threads between them.
        repeat(3) { readAll() }
        val grown = threads() - before
        assertTrue("$grown more threads", grown < 5)
    }

    @Test
    fun aCancelledMimicLeavesTheNextOneToRun() {
        // Steps is the only type granted.
        val granted = read(StepsRecord::class)
        connectHealthConnect(granted)
        val workManager = WorkManager.getInstance(RuntimeEnvironment.getApplication())
        // The unique work name shared by every Terra instance, so a second schedule meets the
        // first.
        val name = "co.dalnorex.googlefit.scheduler.mimic"
        // Each round starts a new Terra and grants the permissions, so that it schedules the
        // mimic. It then waits for unfinished work and cancels it. The second round checks that a
        // cancelled mimic does not block the next one.
        repeat(2) {
            val (activity, _) = startTerra()
            HealthConnectService.grant(activity, granted)
            eventually { workManager.getWorkInfosForUniqueWork(name).get().any { !it.state.isFinished } }
            workManager.cancelUniqueWork(name).result.get()
        }
    }

    @Test
    fun aRestoredConnectionSchedulesTheMimicWhichPushesEveryGrantedTypeSinceTheLastMark() {
        // Every scope: SAMPLES, which the mimic has nothing to fetch for, comes before NUTRITION.
        backend.close()
        backend = BackendServer(mapOf(DEV_ID to API_KEY), setOf(TOKEN), 5, "1111111", listOf(0, 0, 0, 0, 0)).start()
        // Five granted types, one for each pushed type checked at the end.
        val granted = read(ExerciseSessionRecord::class, StepsRecord::class, SleepSessionRecord::class, WeightRecord::class, NutritionRecord::class)
        connectHealthConnect(granted)
        val app = RuntimeEnvironment.getApplication()
        val workManager = WorkManager.getInstance(app)
        // The first run sets the marks. The second run has records newer than those marks to push.
        repeat(2) { run ->
            if (run == 1) {
                // After the first run's marks: one record of each granted type to push.
                Thread.sleep(1100)
                // The records cover the last half second, later than the first run's marks because
                // of the 1.1 s sleep.
                val (start, end) = Instant.now().minusMillis(500) to Instant.now()
                insertAsGoogleFit(
                    ExerciseSessionRecord(start, UTC, end, UTC, Metadata.manualEntry(), ExerciseSessionRecord.EXERCISE_TYPE_YOGA, exerciseRoute = null),
                    StepsRecord(start, UTC, end, UTC, 30, Metadata.manualEntry()),
                    SleepSessionRecord(start, UTC, end, UTC, Metadata.manualEntry()),
                    WeightRecord(end, UTC, Mass.kilograms(70.0), Metadata.manualEntry()),
                    NutritionRecord(start, UTC, end, UTC, Metadata.manualEntry(), name = "apple", energy = Energy.kilocalories(95.0)),
                )
            }
            // A new Terra restores the connection from the backend.
            val (activity, terra) = startTerra()
            HealthConnectService.grant(activity, granted)
            val mimic = { workManager.getWorkInfosForUniqueWork("co.dalnorex.googlefit.scheduler.mimic").get().filter { !it.state.isFinished } }
            // Waits until Terra has its Health Connect client and an unfinished mimic exists.
            eventually { terra.healthConnect != null && mimic().isNotEmpty() }
            // Exactly one unfinished mimic must exist.
            val work = mimic().single()
            // The WorkManager test driver marks the work's constraints met so that it runs now.
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
            // Waits until the mimic has run to an end.
            eventually { workManager.getWorkInfoById(work.id).get()!!.state.isFinished }
        }
        // single() requires exactly one push per type across both runs, so the first run must have
        // pushed none of them.
        for (type in listOf("activity", "daily", "sleep", "body", "nutrition")) {
            eventually { backend.pushed(type).isNotEmpty() }
            // Pushes made by the mimic carry the scheduler flag.
            assertTrue(type, backend.pushed(type).single().triggeredByScheduler)
        }
        // The yoga exercise type is sent as the name "yoga".
        assertTrue(backend.pushed("activity").single().data.contains("\"activityType\":\"yoga\""))
    }
}
