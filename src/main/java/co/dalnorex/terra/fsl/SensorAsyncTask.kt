package co.dalnorex.terra.fsl

import android.nfc.tech.NfcV
import java.io.IOException

private fun NfcV.transceiveUntilResponse(cmd: ByteArray): ByteArray? {
    var attempts = 50
    while (attempts > 0) {
        try {
            return transceive(cmd)
        } catch (ex: java.io.IOException) {/* ignored */}
        attempts--
    }
    return null;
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
}

private fun NfcV.readBlocks(manufacturerTag: Byte, startBlock: Int, blockCount: Int, requestBlockCount: Int = 3): ByteArray {
    var result = ByteArray(0)
    var numRemainingBlocks = blockCount
    var numberBlocks = requestBlockCount
    while (numRemainingBlocks > 0) {

        val blockAddress = startBlock + result.size / 8
        val cmd = byteArrayOf()

        var block = transceiveUntilResponse(
            if (numberBlocks == 1) cmd else cmd
        )

        if (block === null) {
            block = ByteArray(1+ (numberBlocks * 8))
            for (i in 0 until 1+ (numberBlocks * 8)) {
                block[i] = 0
            }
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
