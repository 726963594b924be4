/*
 * Tests TerraManager.subscribe, which feeds updates to the global Terra.updateHandler. Steps come
 * from the device step counter, read by the unique periodic work co.dalnorex.sensor.steps.update,
 * and each update is the difference from the previous reading. Other types come from Health
 * Connect changes, which a manager reads from a stored changes token when it starts. subscribe
 * checks for a handler first and only then for a Health Connect connection.
 */
package co.dalnorex.terra

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.DistanceRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.metadata.Metadata
import androidx.health.connect.client.units.Length
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import co.dalnorex.terra.enums.DataTypes
import co.dalnorex.terra.models.Update
import kotlinx.coroutines.Job
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import stubs.backend.BackendServer
import stubs.healthconnect.HealthConnectService
import java.time.Instant
import java.time.ZoneOffset.UTC
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {
    private lateinit var backend: BackendServer
    /**
     * The handler appends here from whichever thread delivers the update, so the list is
     * synchronized.
     */
    private val updates = Collections.synchronizedList(mutableListOf<Pair<DataTypes, Update>>())

    @Before
    fun setUp() {
        backend = startBackend()
    }

    @After
    fun tearDown() {
        // updateHandler lives on Terra rather than on a manager, so it is cleared after each test
        // to keep it from reaching the next one.
        Terra.updateHandler = null
        backend.close()
    }

    @Test
    fun stepsSinceTheBaselineComeFromTheStepCounter() {
        Terra.updateHandler = { type, update -> updates += type to update }
        // Only the heart rate permission is granted, yet steps are still delivered, since they
        // come from the step counter.
        val (_, terra) = connectHealthConnect(setOf(HealthPermission.getReadPermission(HeartRateRecord::class)))
        val app = RuntimeEnvironment.getApplication()
        terra.subscribe(setOf(DataTypes.STEPS))
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("co.dalnorex.sensor.steps.update").get().single()
        val sensorManager = app.getSystemService(SensorManager::class.java)!!
        val sensors = shadowOf(sensorManager)
        val counter = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER)
        // The first run starts with the subscription and reads the baseline; each run reads once.
        eventually { sensors.listeners.isNotEmpty() }
        // 1000 is the baseline: no update is sent, and the listener is removed after this single
        // reading.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(1000f)).build())
        assertEquals(0, updates.size)
        assertEquals(emptyList<Any>(), sensors.listeners)
        // Releasing the period delay starts the second run, which registers a listener again.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setPeriodDelayMet(work.id)
        eventually { sensors.listeners.isNotEmpty() }
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(counter, floatArrayOf(1250f)).build())
        assertEquals(DataTypes.STEPS, updates.single().first)
        // The update carries 1250 − 1000 = 250 steps as a single sample.
        assertEquals(250.0, updates.single().second.samples.single().value, 0.0)
    }

    @Test
    fun otherTypesComeFromHealthConnectChangesAtTheNextStart() {
        Terra.updateHandler = { type, update -> updates += type to update }
        val (_, terra) = connectHealthConnect(setOf(HeartRateRecord::class, DistanceRecord::class).map { HealthPermission.getReadPermission(it) }.toSet())
        val preferences = RuntimeEnvironment.getApplication().getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE)
        terra.subscribe(setOf(DataTypes.HEART_RATE, DataTypes.DISTANCE))
        // subscribe stores a changes token in the background, so the test polls until it appears.
        eventually { preferences.getString("co.dalnorex.terra.health.connect.changes.token", null) != null }
        val token = preferences.getString("co.dalnorex.terra.health.connect.changes.token", null)
        val now = Instant.now()
        // One record per page forces the change read to fetch two pages for the two records.
        HealthConnectService.pageSize = 1
        insertAsGoogleFit(
            HeartRateRecord(now.minusSeconds(120), UTC, now.minusSeconds(60), UTC,
                listOf(HeartRateRecord.Sample(now.minusSeconds(120), 61), HeartRateRecord.Sample(now.minusSeconds(90), 67)), Metadata.manualEntry()),
            DistanceRecord(now.minusSeconds(120), UTC, now.minusSeconds(60), UTC, Length.meters(250.0), Metadata.manualEntry()),
        )
        // Starting a new manager reads the changes made since the stored token.
        val (_, restarted) = startTerra()
        eventually { updates.map { it.first }.containsAll(listOf(DataTypes.HEART_RATE, DataTypes.DISTANCE)) }
        // This waits until the manager's Health Connect scope has no running child jobs, so no
        // late duplicate update can still arrive after the assertions below.
        eventually { restarted.healthConnect!!.coroutineContext[Job]!!.children.none() }
        // Each change reaches the handler exactly once.
        assertEquals(listOf(DataTypes.HEART_RATE, DataTypes.DISTANCE), updates.map { it.first })
        // Both heart rate samples come through, in order, as 61 and 67.
        assertEquals(listOf(61.0, 67.0), updates[0].second.samples.map { it.value })
        assertEquals(250.0, updates[1].second.samples.single().value, 0.001)
        // The token is replaced once the changes have been read.
        assertNotEquals(token, preferences.getString("co.dalnorex.terra.health.connect.changes.token", null))
    }

    @Test
    fun subscribingNeedsAnUpdateHandlerAndHealthConnect() {
        startPhone()
        val (_, terra) = startTerra()
        // The handler check comes first: with no handler, NoUpdateHandlerDetected is thrown even
        // though Health Connect is not connected either.
        assertThrows(NoUpdateHandlerDetected::class.java) { terra.subscribe(setOf(DataTypes.STEPS)) }
        Terra.updateHandler = { _, _ -> }
        // Once a handler is set, the missing Health Connect connection gives NotAuthenticated.
        assertThrows(NotAuthenticated::class.java) { terra.subscribe(setOf(DataTypes.STEPS)) }
    }
}
