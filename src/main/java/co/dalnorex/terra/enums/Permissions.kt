/*
 * Decodes a binary scope string into permission flags. Each constant owns one bit: the seven read
 * scopes take the low bits and the six write scopes take the next ones.
 */
package co.dalnorex.terra.enums

enum class Permissions(private val byte_: Long) {
    ACTIVITY(0x01),
    BODY(0x02),
    DAILY(0x04),
    SLEEP(0x08),
    SAMPLES(0x10),
    NUTRITION(0x20),
    MENSTRUATION(0x40),

    ACTIVITY_WRITE(0x80),
    BODY_WRITE(0x0100),
    DAILY_WRITE(0x0200),
    SLEEP_WRITE(0x0400),
    NUTRITION_WRITE(0x0800),
    MENSTRUATION_WRITE(0x1000);

    fun getByte(): Long {
        return byte_
    }

    companion object {
        const val TAG = "Permissions"
        fun fromScopes(scopes: String): Set<Permissions> {
            val mutable = mutableSetOf<Permissions>()
            // Parses the string as base 2, so "101" gives 5 and selects ACTIVITY and DAILY.
            // Non-binary text throws NumberFormatException.
            val byte_ = Integer.parseInt(scopes, 2)
            enumValues<Permissions>().forEach {
                if (it.getByte() and byte_.toLong() > 0) {
                    mutable.add(it)
                }
            }
            return mutable
        }
    }
}
