/*
 * Record pairing raw data, serial number and time with history and trend integer lists.
 */
package co.dalnorex.terra.fsl.models

data class LogDump(
    private val raw_data: String,
    private val serial_number: String,
    private val time: String,
    private val history: ArrayList<Int>,
    private val trend: ArrayList<Int>
)
