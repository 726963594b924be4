/*
 * Shared helpers that format epoch milliseconds as offset date-times in the system zone, probe
 * connectivity through a DNS lookup, collect nullable streams into sets or lists, and average a
 * collection.
 */
package co.dalnorex.terra

import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.TimeZone
import java.util.stream.Stream

// Raw UTC offset of the default time zone, in seconds
val timeZone = TimeZone.getDefault().rawOffset / 1000
/**
 * For example, 0 in a UTC system zone gives 1970-01-01T00:00Z, and other zones show their own
 * offset.
 */
fun convertMillisecondsToDateTime(timestampInMilli: Long): String {
    val time = Instant.ofEpochMilli(timestampInMilli)
        .atZone(ZoneId.systemDefault())
    return time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
}

// Treats a successful host name lookup as a working connection
fun checkInternetConnection(): Boolean {
     return try {
        val ipAddress = InetAddress.getByName("sdk-host.example")
        !ipAddress.equals("")
    } catch (e: UnknownHostException) {
        // Only an unresolved host reports no connection; other exceptions propagate to the caller.
        false
    }

}

fun <T, W> Stream<T>?.appendWithInitialSet(
    initial: Set<W>? = null,
    function: (T) -> W
): Set<W> {
    // Because list is a read-only Set, += builds a new set for each element, so initial is never
    // mutated and duplicates collapse.
    var list = initial ?: mutableSetOf<W>()
    // A null stream returns an empty set even when initial is given.
    if (this == null) {
        return setOf()
    }
    this.forEach {
        list += function(it)
    }
    return list
}

fun <T, W> Stream<T>?.appendWithInitialList(
    initial: List<W>? = null,
    function: (T) -> W
): List<W> {
    // Works like the set version but keeps order and duplicates.
    var list = initial ?: arrayListOf<W>()
    // A null stream returns an empty list even when initial is given.
    if (this == null) {
        return listOf()
    }
    this.forEach {
        list += function(it)
    }
    return list
}

inline fun <E, W: Number> Collection<E>.average(function: (E) -> W): Double? {
    // Empty input yields null; for example, values 1, 2 and 4 sum to 7.0 and average 7.0/3 ≈ 2.33.
    if(this.isEmpty()) return null
    var sum = 0.0
    for(item in this) { sum += function(item).toDouble() }
    return sum / this.size
}
