/*
 * Drives the FreeStyle Libre flow end to end on Robolectric against a stub backend, a stub phone
 * and a stub NFC sensor. Most tests call openReader, which connects Connections.FREESTYLE_LIBRE,
 * calls readGlucoseData and builds the FSLSensor activity from the intent that call started. A tag
 * built from memory is then dispatched to that activity, and the result is taken from the future
 * that the readGlucoseData callback completes. The other tests start the reader without a
 * connection, from the application context, or straight from a tag intent, and check that it hands
 * over null or starts the right activity.
 */
package co.dalnorex.terra

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.widget.Button
import co.dalnorex.terra.enums.Connections
import co.dalnorex.terra.fsl.FSLSensor
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendServer
import stubs.libre.LibreSensor
import stubs.phone.Phone
import java.util.concurrent.CompletableFuture

@RunWith(RobolectricTestRunner::class)
class LibreTest {
    private lateinit var backend: BackendServer
    private val uid = byteArrayOf(0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x07, 0xE0.toByte())

    @Before
    fun setUp() {
        // The backend is created before each test and closed after it, so users and pushes never
        // carry over from one test to the next.
        backend = startBackend()
        startPhone()
    }

    @After
    fun tearDown() = backend.close()

    /**
     * A ready sensor's memory whose newest trend and history records (before the write positions
     * 5 and 10) read `trend` and `history`; every other record reads 255.
     */
    private fun memory(trend: Int, history: Int, ageMinutes: Int) = ByteArray(344).also { memory ->
        fun record(offset: Int, raw: Int) { memory[offset] = (raw and 0xFF).toByte(); memory[offset + 1] = (raw shr 8).toByte() }
        // Byte 4 is set to 3; aTagOfTheSensorGivesItsGlucoseValues expects a memory built here to
        // read as READY.
        memory[4] = 3
        // These are the write positions, trend 5 and history 10, so the newest record of each is
        // the one just before it: index 4 and index 9.
        memory[26] = 5
        memory[27] = 10
        // Sixteen 6-byte trend records start at offset 28, so index 4 sits at 28 + 24 = 52. Values
        // are written low byte first, so 1020 (0x03FC) gives 0xFC and then 0x03.
        repeat(16) { record(28 + it * 6, if (it == 4) trend else 255) }
        // Thirty-two 6-byte history records start at offset 124 and end at 316; index 9 sits at
        // 124 + 54 = 178.
        repeat(32) { record(124 + it * 6, if (it == 9) history else 255) }
        // The age in minutes fills bytes 316 and 317 of the 344.
        record(316, ageMinutes)
    }

    /** Connects the sensor SDK and opens the reader screen that readGlucoseData starts. */
    private fun openReader(): Pair<FSLSensor, CompletableFuture<FSLSensorDetails?>> {
        val (activity, terra) = startTerra()
        val connected = CompletableFuture<Pair<Boolean, TerraError?>>()
        terra.initConnection(Connections.FREESTYLE_LIBRE, TOKEN, activity) { ok, error -> connected.complete(ok to error) }
        // readGlucoseData only reaches a reader after this succeeds;
        // withoutTheSensorConnectionNothingIsRead shows that it yields null otherwise.
        assertEquals(true to null, connected.await())
        val details = CompletableFuture<FSLSensorDetails?>()
        terra.readGlucoseData { details.complete(it) }
        // Robolectric does not launch started activities, so the intent from readGlucoseData is
        // taken from the shadow and the reader is built and set up from it; tags are dispatched to
        // this instance.
        val reader = Robolectric.buildActivity(FSLSensor::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        return reader to details
    }

    @Test
    fun initConnectionCreatesTheSensorUser() {
        openReader()
        // The sensor user is registered under resource FREESTYLELIBRESDK with the phone's Android
        // ID plus the suffix sfsl.
        assertEquals(Phone.ANDROID_ID + "sfsl", backend.users.single { it.resource == "FREESTYLELIBRESDK" }.identifier)
    }

    @Test
    fun aTagOfTheSensorGivesItsGlucoseValues() {
        val (reader, details) = openReader()
        shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(LibreSensor.tag(uid, memory(1020, 850, 1500)))
        val result = details.await()!!
        assertEquals("success", result.status)
        assertEquals("READY", result.sensor_state)
        assertEquals("E0076655443322 11".replace(" ", ""), result.serial_number)
        // Each expected glucose value equals its raw value divided by 8.5: 1020 gives 120, 850
        // gives 100 and 255 gives 30.
        assertEquals(120.0, result.data.detailed_blood_glucose_samples!!.first().glucoseValue, 0.001)
        assertEquals(100.0, result.data.blood_glucose_samples!!.first().glucoseValue, 0.001)
        // Index 1 is an untouched trend record, so it reads 255, which gives 30.
        assertEquals(30.0, result.data.detailed_blood_glucose_samples!![1].glucoseValue, 0.001)
        // The last reading averages all sixteen trend values: (120 + 15 × 30) / 16 = 35.625.
        assertEquals((120.0 + 15 * 30.0) / 16, result.last_reading!!, 0.001)
        assertEquals("Abbott", result.device_data.manufacturer)
    }

    @Test
    fun theDismissButtonHandsOverNothing() {
        val (reader, details) = openReader()
        // Dismissing the reader before any tag completes the callback with null.
        reader.findViewById<Button>(R.id.dismiss_fsl)!!.performClick()
        assertNull(details.await())
    }

    @Test
    fun withoutTheSensorConnectionNothingIsRead() {
        val (_, terra) = startTerra()
        val details = CompletableFuture<FSLSensorDetails?>()
        // No initConnection comes before this call, so the callback gets null and no reader is
        // built.
        terra.readGlucoseData { details.complete(it) }
        assertNull(details.await())
    }

    @Test
    fun aFailedReadGivesTheErrorReading() {
        // Out of reach from the start, and moved away after the first blocks.
        for (image in listOf(null, memory(1020, 850, 1500).copyOf(64))) {
            // A fresh reader is opened for each image, so each failure is checked on its own
            // callback; copyOf(64) keeps 64 of the 344 bytes.
            val (reader, details) = openReader()
            shadowOf(NfcAdapter.getDefaultAdapter(reader)).dispatchTagDiscovered(LibreSensor.tag(uid, image))
            // Both images must give a value equal to FSLSensorDetails.errorReading().
            assertEquals(FSLSensorDetails.errorReading(), details.await())
        }
    }

    @Test
    fun aManagerOnTheApplicationContextOpensTheReaderInANewTask() {
        val app = RuntimeEnvironment.getApplication()
        val created = CompletableFuture<TerraManager>()
        // The manager is created on the application context instead of an activity, and the sensor
        // SDK is connected there too.
        Terra.instance(DEV_ID, null, app) { manager, _ -> created.complete(manager) }
        val terra = created.await()
        val connected = CompletableFuture<Boolean>()
        terra.initConnection(Connections.FREESTYLE_LIBRE, TOKEN, app) { ok, _ -> connected.complete(ok) }
        assertTrue(connected.await())
        terra.readGlucoseData { }
        // The reader intent is read from the application's shadow, since no activity started it.
        assertEquals(FSLSensor::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun withTheSdkOffATagThatStartsTheReaderIsNotRead() {
        val app = RuntimeEnvironment.getApplication()
        // Only the developer id is stored and no initConnection is made, so the sensor SDK is off
        // when the reader starts.
        app.getSharedPreferences("co.dalnorex.terra.prefs", Context.MODE_PRIVATE).edit().putString("co.dalnorex.dev.id", DEV_ID).apply()
        val details = CompletableFuture<FSLSensorDetails?>()
        FSLSensor.setDataConsumer { details.complete(it) }
        // The tag arrives in the starting intent under ACTION_TECH_DISCOVERED rather than through
        // a dispatch.
        val intent = Intent(app, FSLSensor::class.java).setAction(NfcAdapter.ACTION_TECH_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_TAG, LibreSensor.tag(uid, memory(1020, 850, 1500)))
        val reader = Robolectric.buildActivity(FSLSensor::class.java, intent).create().get()
        // create() alone is enough: the reader leaves scanning off, finishes itself and hands the
        // consumer null.
        assertFalse(TerraManager.sensorScanning.get())
        assertTrue(reader.isFinishing)
        assertNull(details.await())
    }
}
