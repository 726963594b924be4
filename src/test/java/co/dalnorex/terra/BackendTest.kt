/*
 * Robolectric tests of the backend side of the SDK, run against a stub BackendServer and a stub
 * phone that are started fresh before each test. They cover restoring this device's users,
 * rejection of an unknown dev id, a bad token and the user limit, checkAuth, removing users,
 * reading data through TerraClient, authenticateUser, and HTTPRequestClient on responses without a
 * body. Each callback API is turned into a blocking call by completing a CompletableFuture and
 * awaiting it.
 */
package co.dalnorex.terra

import android.content.Intent
import co.dalnorex.terra.backend.TerraClient
import co.dalnorex.terra.backend.enums.Resource
import co.dalnorex.terra.backend.models.AuthenticateUser
import co.dalnorex.terra.backend.models.TerraDataPayload
import co.dalnorex.terra.backend.models.TerraDailyDataPayload
import co.dalnorex.terra.enums.Connections
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendServer
import stubs.phone.Phone
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Instant
import java.util.Collections
import java.util.concurrent.CompletableFuture

/**
 * Provides the Android framework (Intent, Application, activities) on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class BackendTest {
    /**
     * A new server per test, closed in tearDown so users and pushes don't carry over.
     */
    private lateinit var backend: BackendServer

    @Before
    fun setUp() {
        // A limit of two users, which the user-limit test reaches by adding exactly two users.
        backend = startBackend(userLimit = 2)
        startPhone()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * Blocks until initConnection's callback fires and returns its success flag and error as a
     * pair.
     */
    private fun initConnection(terra: TerraManager, token: String): Pair<Boolean, TerraError?> {
        val result = CompletableFuture<Pair<Boolean, TerraError?>>()
        // Always connects FREESTYLE_LIBRE with the application context.
        terra.initConnection(Connections.FREESTYLE_LIBRE, token, org.robolectric.RuntimeEnvironment.getApplication()) { ok, error -> result.complete(ok to error) }
        return result.await()
    }

    @Test
    fun terraInstanceRestoresTheUsersOfThisDevice() {
        // The reference ANDROID_ID plus "sfsl" marks this device's FreeStyle Libre user. The
        // Google Fit user below has another device's reference, so it must not be restored.
        val sensorUser = backend.addUser(DEV_ID, "FREESTYLELIBRESDK", Phone.ANDROID_ID + "sfsl")
        backend.addUser(DEV_ID, "GOOGLEFIT", "another-device")
        // startTerra returns the host activity and its TerraManager.
        val (_, terra) = startTerra()
        assertEquals(sensorUser, terra.getUserId(Connections.FREESTYLE_LIBRE))
        assertNull(terra.getUserId(Connections.GOOGLE_FIT))
    }

    @Test
    fun anUnknownDevIdLeavesTerraUninitialised() {
        // A dev id the backend does not know.
        val activity = Robolectric.buildActivity(HostActivity::class.java, Intent().putExtra("dev", "unknown")).setup().get()
        val (terra, error) = activity.terra.await()
        assertTrue(error is InvalidDevId)
        // After the failed start, connecting is refused as not initiated rather than attempted.
        assertTrue(initConnection(terra, TOKEN).second is TerraClassNotInitiated)
    }

    @Test
    fun initConnectionIsRefusedForABadTokenAndPastTheUserLimit() {
        val (_, terra) = startTerra()
        // The wrong token fails first. Then two more users fill the limit of two, so the correct
        // token is refused as well.
        assertTrue(initConnection(terra, "wrong").second is InvalidAuthToken)
        backend.addUser(DEV_ID, "GOOGLEFIT", "a")
        backend.addUser(DEV_ID, "GOOGLEFIT", "b")
        assertTrue(initConnection(terra, TOKEN).second is UserLimitExceeded)
    }

    @Test
    fun checkAuthKnowsOnlyTheConnectedSources() {
        val (_, terra) = startTerra()
        // Success is reported as true with no error.
        assertEquals(true to null, initConnection(terra, TOKEN))
        val sensor = CompletableFuture<Boolean>()
        val fit = CompletableFuture<Boolean>()
        // Only the FREESTYLE_LIBRE connection exists, so only it checks out as authorised.
        terra.checkAuth(Connections.FREESTYLE_LIBRE) { sensor.complete(it) }
        terra.checkAuth(Connections.GOOGLE_FIT) { fit.complete(it) }
        assertTrue(sensor.await())
        assertEquals(false, fit.await())
    }

    @Test
    fun disconnectAndDeauthenticateForgetTheUsers() {
        val sensorUser = backend.addUser(DEV_ID, "FREESTYLELIBRESDK", Phone.ANDROID_ID + "sfsl")
        val otherUser = backend.addUser(DEV_ID, "GOOGLEFIT", "another-device")
        // Both removal paths are exercised: Terra.disconnect for one user and
        // TerraClient.deauthenticateUser for the other. They finish asynchronously, hence the
        // wait.
        Terra.disconnect(sensorUser, DEV_ID, API_KEY)
        TerraClient.deauthenticateUser(otherUser, DEV_ID, API_KEY)
        eventually { backend.users.isEmpty() }
        // A new instance started after the removal finds nothing to restore.
        val (_, terra) = startTerra()
        assertNull(terra.getUserId(Connections.FREESTYLE_LIBRE))
    }

    @Test
    fun terraClientReadsWhatIsHeldForTheUser() {
        // The reference ANDROID_ID plus "gsdk" marks this device's Google Fit user, which the push
        // below names as resource_user_id.
        val user = backend.addUser(DEV_ID, "GOOGLEFIT", Phone.ANDROID_ID + "gsdk")
        val start = Instant.now().minusSeconds(86400).toEpochMilli()
        // Pushes one daily entry of 4200 steps straight to the backend's push hook, covering the
        // 24 hours from start.
        HTTPRequestClient.Builder().method("POST")
            .setUrl("$BASE_URL/hooks/healthconnect/daily/push?resource_user_id=${Phone.ANDROID_ID}gsdk&triggered_by_scheduler=false")
            .setHeaders(hashMapOf("dev-id" to DEV_ID))
            .withOutput("""[{"startTimeMilli":$start,"endTimeMilli":${start + 86_400_000},"steps":4200}]""")
            .build().executeRequest()
        eventually { backend.pushed("daily").isNotEmpty() }
        val client = TerraClient(user, API_KEY, DEV_ID)
        // A window of seconds around start. With start at 1_000_000 ms, from is 940 and to is
        // 8140.
        val from = start / 1000 - 60
        val to = from + 7200
        // Turns any callback getter into a blocking read of its payload.
        fun <P : TerraDataPayload> read(get: ((P?) -> Unit) -> Unit) = CompletableFuture<P?>().also { f -> get { f.complete(it) } }.await()
        // The 4200 steps pushed above come back as distance_data.steps 4200.0.
        val daily = read<TerraDailyDataPayload> { client.getDaily(from, to, false, it) }!!
        assertEquals(4200.0, daily.data!!.single().distance_data!!.steps)
        assertEquals(user, daily.user!!.user_id)
        // A window beginning at to, after the entry's start, returns an empty data list.
        assertTrue(read<TerraDailyDataPayload> { client.getDaily(to, to + 60, false, it) }!!.data!!.isEmpty())
        // Every other getter answers with status "success" even though nothing was pushed for it.
        listOf(read { client.getSleep(from, to, false, it) }, read { client.getBody(from, to, false, it) },
            read { client.getActivity(from, to, false, it) }, read { client.getNutrition(from, to, false, it) },
            read { client.getMenstruation(from, to, false, it) }, read { client.getAthlete(false, it) },
        ).forEach { assertEquals("success", it!!.status) }
    }

    @Test
    fun authenticateUserCreatesAUserForTheResource() {
        val result = CompletableFuture<AuthenticateUser?>()
        // The backend stores the user under Resource.SAMSUNG's name, "SAMSUNG".
        TerraClient.authenticateUser(Resource.SAMSUNG, API_KEY, DEV_ID) { result.complete(it) }
        val user = result.await()!!
        assertEquals("success", user.status)
        assertEquals("SAMSUNG", backend.users.single { it.userId == user.user_id }.resource)
    }

    @Test
    fun anAnswerWithoutABodyLeavesNoDataAndCrashesNothing() {
        // A 204 has no error stream; a 500 with an empty chunked body has one that holds nothing.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // The request path names the status to answer, e.g. "/500" sends 500.
        server.createContext("/") {
            val status = it.requestURI.path.trim('/').toInt()
            // With HttpServer, a length of -1 means no body and 0 means a chunked body. Closing
            // without writing leaves that chunked body empty.
            it.sendResponseHeaders(status, if (status == 204) -1 else 0)
            it.close()
        }
        server.start()
        // Records crashes from any thread, since the response callback may run on a worker thread.
        // The list is synchronized for that reason.
        val crashes = Collections.synchronizedList(mutableListOf<Throwable>())
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            for (status in listOf(204, 500)) {
                val data = CompletableFuture<Any?>()
                HTTPRequestClient.Builder().setUrl("http://127.0.0.1:${server.address.port}/$status")
                    .withInput(TerraDataPayload::class.java).build().getResponseFromRequest { data.complete(it) }
                // Neither the 204 nor the empty 500 may produce data.
                assertNull(data.await())
            }
        } finally {
            // Restores the previous handler and stops the server even if an assertion failed.
            Thread.setDefaultUncaughtExceptionHandler(handler)
            server.stop(0)
        }
        // No thread may have thrown during either request.
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
