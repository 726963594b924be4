// An example of the SDK in a host app, run under Robolectric against the backend replacement and
// the stand-in phone (stubs/): the activity creates Terra, connects Health Connect, the user grants
// the permissions, Google Fit writes a few records, and getDaily's payload is printed.
// Run with: mvn -q test -Dtest=DailyExample
package co.dalnorex.example

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.records.metadata.Metadata
import co.dalnorex.terra.Terra
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.enums.Connections
import com.google.gson.GsonBuilder
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.healthconnect.HealthConnectService
import stubs.phone.Phone
import java.time.Instant
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit
import java.util.concurrent.CompletableFuture

/** The host app's part: Terra is created in onCreate. */
class ExampleActivity : AppCompatActivity() {
    /**
     * This completes only when Terra.instance reports no error; after an error it stays undone, so
     * isDone never turns true.
     */
    val terra = CompletableFuture<TerraManager>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Terra.instance("example-dev", null, this) { manager, error -> if (error == null) terra.complete(manager) }
    }
}

@RunWith(RobolectricTestRunner::class)
class DailyExample {
    @Test
    fun run() = BackendServer(mapOf("example-dev" to "example-key"), setOf("example-token"), 10).start().use {
        Phone.start()
        val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        Phone.waitFor { activity.terra.isDone }
        val terra = activity.terra.get()

        val connected = CompletableFuture<TerraError?>()
        // Only the error is kept, and the success flag is dropped. Null here means the connection
        // was made.
        terra.initConnection(Connections.GOOGLE_FIT, "example-token", activity) { _, error -> connected.complete(error) }
        // grant answers the activity's last permission request, so that request must exist before
        // grant is called.
        Phone.waitFor { shadowOf(activity).lastRequestedPermission != null }
        // This allows reading steps and heart rate only; grant answers every other requested
        // permission as denied.
        HealthConnectService.grant(activity, setOf(StepsRecord::class, HeartRateRecord::class).map { HealthPermission.getReadPermission(it) }.toSet())
        Phone.waitFor { connected.isDone }
        println("Health Connect connected, error: ${connected.get()}")

        // This is 08:00 UTC on the previous day. For example, a run at 15:00 UTC gives 08:00 UTC
        // of the day before.
        val morning = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(1, ChronoUnit.DAYS).plusSeconds(8 * 3600)
        // These are written as the Google Fit package: 2400 steps from 08:00 to 08:30, and heart
        // rate samples of 72 and 96 bpm at 08:00 and 08:01.
        HealthConnectService.insert("com.google.android.apps.fitness",
            StepsRecord(morning, ZoneOffset.UTC, morning.plusSeconds(1800), ZoneOffset.UTC, 2400, Metadata.manualEntry()),
            HeartRateRecord(morning, ZoneOffset.UTC, morning.plusSeconds(120), ZoneOffset.UTC,
                listOf(HeartRateRecord.Sample(morning, 72), HeartRateRecord.Sample(morning.plusSeconds(60), 96)), Metadata.manualEntry()))

        val daily = CompletableFuture<String>()
        // Start and end are the same second, 08:00 UTC. With toWebhook false, the payload is
        // expected back in this callback.
        terra.getDaily(Connections.GOOGLE_FIT, morning.epochSecond, morning.epochSecond, toWebhook = false) { _, payload, error ->
            daily.complete(GsonBuilder().setPrettyPrinting().create().toJson(payload ?: error))
        }
        Phone.waitFor { daily.isDone }
        println(daily.get())
    }
}
