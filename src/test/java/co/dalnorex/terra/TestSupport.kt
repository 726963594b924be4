package co.dalnorex.terra

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.health.connect.client.records.Record
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import co.dalnorex.terra.enums.Connections
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.healthconnect.HealthConnectService
import stubs.phone.Phone
import java.util.concurrent.CompletableFuture

const val DEV_ID = "dev-1"
const val API_KEY = "key-1"
const val TOKEN = "token-1"
const val GOOGLE_FIT = "com.google.android.apps.fitness"

/** A host app's activity: creates Terra in onCreate, as the SDK asks. */
class HostActivity : AppCompatActivity() {
    /**
     * Completed once, by Terra.instance's callback.
     */
    val terra = CompletableFuture<Pair<TerraManager, TerraError?>>()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A "dev" extra in the intent replaces DEV_ID.
        Terra.instance(intent.getStringExtra("dev") ?: DEV_ID, null, this) { manager, error -> terra.complete(manager to error) }
    }
}

/**
 * By default five users are allowed, with webhook intervals of 20 and then 480 four times.
 */
fun startBackend(userLimit: Int = 5, intervals: List<Int> = listOf(20, 480, 480, 480, 480)) =
    BackendServer(mapOf(DEV_ID to API_KEY), setOf(TOKEN), userLimit, webhookIntervals = intervals).start()

/** Calls an SDK getter and waits for its completion. */
fun <P> call(getter: ((Boolean, P?, TerraError?) -> Unit) -> Unit): Triple<Boolean, P?, TerraError?> {
    val result = CompletableFuture<Triple<Boolean, P?, TerraError?>>()
    getter { ok, payload, error -> result.complete(Triple(ok, payload, error)) }
    return result.await()
}

/**
 * Filters under the backend's lock into a new list, so the result doesn't change while pushes
 * arrive.
 */
fun BackendServer.pushed(type: String) = synchronized(this) { pushes.filter { it.type == type } }

/** Waits for the result, running what is posted to the main thread meanwhile. */
fun <T> CompletableFuture<T>.await(): T {
    // Waits through Phone.waitFor so main-thread work keeps running; get() then returns without
    // blocking.
    eventually { isDone }
    return get()
}

fun eventually(condition: () -> Boolean) = Phone.waitFor(condition)

/** Whether the periodic work has run since `info` was read and waits for its next run. */
fun WorkManager.ranSince(info: WorkInfo) = getWorkInfoById(info.id).get()!!.let {
    // True once the work is back to ENQUEUED with a next schedule time different from the one in
    // `info`.
    it.state == WorkInfo.State.ENQUEUED && it.nextScheduleTimeMillis != info.nextScheduleTimeMillis
}

/** Starts the phone, with WorkManager's test driver in place of its schedulers. */
fun startPhone() {
    val app = Phone.start()
    // SynchronousExecutor runs the work on the thread that triggers it.
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Starts a host activity on the phone, and waits for Terra to be created. */
fun startTerra(): Pair<HostActivity, TerraManager> {
    val activity = Robolectric.buildActivity(HostActivity::class.java).setup().get()
    val (terra, error) = activity.terra.await()
    assertEquals(null, error)
    return activity to terra
}

/** Connects Health Connect as a user would, granting `granted`. */
fun connectHealthConnect(granted: Set<String>): Pair<HostActivity, TerraManager> {
    startPhone()
    val (activity, terra) = startTerra()
    val result = CompletableFuture<Pair<Boolean, TerraError?>>()
    terra.initConnection(Connections.GOOGLE_FIT, TOKEN, activity) { ok, e -> result.complete(ok to e) }
    // The grant answers the permission request, so it must wait until that request is made.
    eventually { shadowOf(activity).lastRequestedPermission != null }
    HealthConnectService.grant(activity, granted)
    assertEquals(true to null, result.await())
    // healthConnect may be set after the callback has run.
    eventually { terra.healthConnect != null }
    return activity to terra
}

fun insertAsGoogleFit(vararg records: Record) = HealthConnectService.insert(GOOGLE_FIT, *records)
