// Stand-in for a FreeStyle Libre sensor, a device, for Robolectric: an NFC-V tag whose tag service
// answers the ISO 15693 read commands (Read Single Block 0x20, Read Multiple Blocks 0x23) from a
// memory image that the run provides. Without an image the sensor is out of reach: every command
// is answered with a lost tag; past the end of a shorter image, it has been moved away.
package stubs.libre

import android.nfc.INfcTag
import android.nfc.Tag
import android.nfc.TransceiveResult
import android.nfc.tech.TagTechnology
import android.os.Bundle

object LibreSensor {
    fun tag(uid: ByteArray, memory: ByteArray?): Tag {
        val service = object : INfcTag.Default() {
            override fun isTagUpToDate(cookie: Long) = true

            override fun transceive(serviceHandle: Int, data: ByteArray, raw: Boolean): TransceiveResult {
                // data[0] flags are ignored; ISO 15693 addressed requests put the UID before the
                // block number.
                val block = data[2].toInt() and 0xFF
                val count = when (data[1].toInt()) {
                    0x20 -> 1
                    0x23 -> (data[3].toInt() and 0xFF) + 1
                    else -> return TransceiveResult(TransceiveResult.RESULT_FAILURE, null)
                }
                if (memory == null || (block + count) * 8 > memory.size) return TransceiveResult(TransceiveResult.RESULT_TAGLOST, null)
                // The flags byte (no error), then the blocks.
                return TransceiveResult(TransceiveResult.RESULT_SUCCESS, byteArrayOf(0) + memory.copyOfRange(block * 8, (block + count) * 8))
            }
        }
        // Robolectric's connect() only sets a flag of its own, so the tag is marked connected over
        // NFC-V here, as a connect on a phone would do.
        return Tag(uid, intArrayOf(TagTechnology.NFC_V), arrayOf(Bundle()), 1, 0L, service)
            .apply { setConnectedTechnology(TagTechnology.NFC_V) }
    }
}
