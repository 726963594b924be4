package co.dalnorex.terra

import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.enums.Connections
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class HealthConnectTest {
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        backend = startBackend()
    }

    @After
    fun tearDown() = backend.close()

    @Test
    fun initConnectionAsksForPermissionsAndCompletesOnTheGrant() {
        val (_, terra) = connectHealthConnect(setOf(HealthPermission.getReadPermission(StepsRecord::class)))
        val granted = CompletableFuture<Set<String>>()
        terra.allGivenPermissions { granted.complete(it) }
        assertTrue(granted.await().contains("READ_STEPS"))
    }

    @Test
    fun getDailyNormalizesTheStepsAndHeartRateOfTheDay() {
        val (_, terra) = connectHealthConnect(setOf(
            HealthPermission.getReadPermission(StepsRecord::class), HealthPermission.getReadPermission(HeartRateRecord::class)))
        val day = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS).minusSeconds(timeZone.toLong())
        insertAsGoogleFit(
            StepsRecord(day.plusSeconds(3600), ZoneOffset.UTC, day.plusSeconds(7200), ZoneOffset.UTC, 1200, Metadata.manualEntry()),
            HeartRateRecord(day.plusSeconds(3600), ZoneOffset.UTC, day.plusSeconds(3700), ZoneOffset.UTC,
                listOf(HeartRateRecord.Sample(day.plusSeconds(3600), 60), HeartRateRecord.Sample(day.plusSeconds(3650), 90)), Metadata.manualEntry()),
        )
        val result = CompletableFuture<Triple<Boolean, TerraDailyDataPayload?, TerraError?>>()
        terra.getDaily(Connections.GOOGLE_FIT, day.epochSecond + 60, day.epochSecond + 60, toWebhook = false) { ok, payload, e ->
            result.complete(Triple(ok, payload, e))
        }
        val (ok, payload, error) = result.await()
        println("DEBUG $ok $payload $error")
        assertEquals(1200.0, payload!!.data!!.single().distance_data!!.steps)
    }
}
