package co.dalnorex.terra.fsl

import android.app.Activity
import android.nfc.Tag
import android.nfc.tech.NfcV
import android.util.Log
import co.dalnorex.terra.BASE_URL
import co.dalnorex.terra.HTTPRequestClient
import co.dalnorex.terra.TerraManager
import co.dalnorex.terra.backend.models.GlucoseDataSample
import co.dalnorex.terra.backend.models.TerraDeviceData
import co.dalnorex.terra.backend.models.TerraGlucoseData
import co.dalnorex.terra.convertMillisecondsToDateTime
import co.dalnorex.terra.fsl.models.CalibratedData
import co.dalnorex.terra.fsl.models.CalibrationData
import co.dalnorex.terra.fsl.models.FSLDataStructure
import co.dalnorex.terra.fsl.models.FSLSensorDetails
import java.io.IOException
import java.time.Instant
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads a FreeStyle Libre sensor's memory over NFC, has the backend turn its raw readings into
 * glucose values, and hands the result to the callback exactly once, on the activity's thread.
 * TerraManager.sensorScanning is set while a read runs; FSLSensor clears it with the result.
 */
class SensorAsyncTask(private val devId: String, private val activity: Activity) : CoroutineScope {
    private val job = Job()

    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    fun readData(tag: Tag, callback: (FSLSensorDetails) -> Unit) {
        TerraManager.sensorScanning.set(true)
        val deliver = { details: FSLSensorDetails -> activity.runOnUiThread { callback(details) } }
        launch {
            val sensor = try {
                parse(tag)
            } catch (e: Exception) {
                // CannotReadSensor, or the tag went out of reach (IOException, IllegalStateException)
                Log.e(TAG, e.message ?: "")
                return@launch deliver(FSLSensorDetails.errorReading())
            }
            HTTPRequestClient.Builder()
                .method("POST")
                .setUrl("${BASE_URL}/fsl/calibrate")
                .setHeaders(hashMapOf("dev-id" to devId))
                .withOutput(TerraManager.gson.toJson(CalibrationData(sensor.second, sensor.first.serial)))
                .withInput(CalibratedData::class.java)
                .build()
                .getResponseFromRequest { response ->
                    val calibrated = response as? CalibratedData
                    deliver(if (calibrated == null) FSLSensorDetails.errorReading() else details(sensor.first, calibrated))
                }
        }
    }

    /**
     * The sensor's memory, parsed, with its raw bytes as hex; CannotReadSensor when the tag is
     * not an NfcV sensor or its memory holds no known sensor state.
     */
    private fun parse(tag: Tag): Pair<FSLDataStructure, String> {
        val nfcV = NfcV.get(tag) ?: throw CannotReadSensor()
        val memory = try {
            nfcV.tryConnect()
            nfcV.readBlocks(MANUFACTURER_TEXAS_INSTRUMENTS, 0, MEMORY_BLOCKS)
        } finally {
            try { nfcV.close() } catch (e: IOException) { /* the tag is gone */ }
        }
        val state = STATES[memory[STATE_OFFSET].toInt()] ?: throw CannotReadSensor()
        val raw = { offset: Int -> ((memory[offset + 1].toInt() and 0x1F) shl 8) or (memory[offset].toInt() and 0xFF) }
        // The index bytes point past the most recent record; the lists run newest first.
        val trendIndex = memory[TREND_INDEX_OFFSET].toInt() and 0xFF
        val historyIndex = memory[HISTORY_INDEX_OFFSET].toInt() and 0xFF
        val trend = (1..TREND_RECORDS).map { raw(TREND_OFFSET + Math.floorMod(trendIndex - it, TREND_RECORDS) * RECORD_SIZE) }
        val history = (1..HISTORY_RECORDS).map { raw(HISTORY_OFFSET + Math.floorMod(historyIndex - it, HISTORY_RECORDS) * RECORD_SIZE) }
        val age = ((memory[AGE_OFFSET + 1].toLong() and 0xFF) shl 8) or (memory[AGE_OFFSET].toLong() and 0xFF)
        val structure = FSLDataStructure(
            history = history,
            trend = trend,
            age = age,
            type = "FreeStyle Libre",
            // History is written every 15 minutes of sensor age.
            timestampOfMostRecentHistoryValue = Instant.now().epochSecond - (age % 15) * 60,
            serial = tag.id.reversedArray().joinToString("") { "%02X".format(it) },
            state = state
        )
        return structure to memory.joinToString("") { "%02x".format(it) }
    }

    private fun details(sensor: FSLDataStructure, calibrated: CalibratedData): FSLSensorDetails {
        // Trend values are a minute apart, history values 15 minutes, both newest first.
        val trend = calibrated.trend.mapIndexed { i, value ->
            GlucoseDataSample(convertMillisecondsToDateTime((sensor.currentTimestamp - i * 60) * 1000), value)
        }
        val history = calibrated.data.mapIndexed { i, value ->
            GlucoseDataSample(convertMillisecondsToDateTime((sensor.timestampOfMostRecentHistoryValue - i * 900) * 1000), value)
        }
        return FSLSensorDetails(
            sensor.state,
            "success",
            sensor.serial,
            TerraGlucoseData(blood_glucose_samples = ArrayList(history), detailed_blood_glucose_samples = ArrayList(trend)),
            TerraDeviceData(manufacturer = "Abbott", name = sensor.type, serial_number = sensor.serial,
                activation_timestamp = calibrated.activationTimestamp)
        )
    }

    companion object {
        const val TAG = "SensorAsyncTask"
        private const val MANUFACTURER_TEXAS_INSTRUMENTS: Byte = 0x07
        // FreeStyle Libre 1 memory: 43 blocks of 8 bytes; header, body (trend and history
        // records of 6 bytes each) and footer (sensor age in minutes).
        private const val MEMORY_BLOCKS = 43
        private const val STATE_OFFSET = 4
        private const val TREND_INDEX_OFFSET = 26
        private const val HISTORY_INDEX_OFFSET = 27
        private const val TREND_OFFSET = 28
        private const val HISTORY_OFFSET = 124
        private const val RECORD_SIZE = 6
        private const val TREND_RECORDS = 16
        private const val HISTORY_RECORDS = 32
        private const val AGE_OFFSET = 316
        private val STATES = mapOf(
            1 to "NOT_ACTIVATED", 2 to "WARMING_UP", 3 to "READY", 4 to "EXPIRED", 5 to "SHUTDOWN", 6 to "FAILURE"
        )
    }
}

private fun NfcV.transceiveUntilResponse(cmd: ByteArray): ByteArray? {
    var attempts = 50
    while (attempts > 0) {
        try {
            return transceive(cmd)
        } catch (ex: java.io.IOException) {/* ignored */}
        attempts--
    }
    return null
}

private fun NfcV.tryConnect() {
    var attempts = 50
    while(attempts > 0 ) {
        try {
            connect()
            return
        } catch (e: IOException) {
            // retry until the attempts run out
        }
        attempts --
    }
    throw IOException("Could not connect to the tag")
}

private fun NfcV.readBlocks(manufacturerTag: Byte, startBlock: Int, blockCount: Int, requestBlockCount: Int = 3): ByteArray {
    var result = ByteArray(0)
    var numRemainingBlocks = blockCount
    var numberBlocks = minOf(requestBlockCount, blockCount)
    while (numRemainingBlocks > 0) {

        val blockAddress = startBlock + result.size / 8
        // ISO 15693, high data rate flag: Read Single Block, or Read Multiple Blocks with the
        // number of blocks less one
        val cmd = byteArrayOf(0x02, 0x20, blockAddress.toByte())

        val block = transceiveUntilResponse(
            if (numberBlocks == 1) cmd else byteArrayOf(0x02, 0x23, blockAddress.toByte(), (numberBlocks - 1).toByte())
        )

        // No answer after every attempt: the tag is out of reach, and its memory is not known
        if (block === null) {
            throw IOException("No answer from the tag for block $blockAddress")
        }

        val blocksRead = block.slice(1 until block.size)
        result = result.plus(blocksRead)

        numRemainingBlocks -= numberBlocks
        if (numRemainingBlocks != 0 && numRemainingBlocks < numberBlocks) {
            numberBlocks = numRemainingBlocks
        }

    }
    return result
}
