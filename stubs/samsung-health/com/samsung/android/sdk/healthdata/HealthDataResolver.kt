// Stand-in for the Samsung Health Data SDK's HealthDataResolver (see SamsungHealthApp.kt): reads
// and SUM aggregates over the rows SamsungHealthApp holds, honouring the data type, the
// properties, the local time range (start time plus time offset) and the filters. A data type the
// user has not allowed is refused with a SecurityException.
package com.samsung.android.sdk.healthdata

import android.os.Handler
import java.io.Closeable

/**
 * The store and handler are ignored in this stub, so each query runs at once on the caller's
 * thread and needs no connection. The SDK instead delivers listener results through the given
 * handler and rejects a store that is not connected.
 */
class HealthDataResolver(@Suppress("unused") private val store: HealthDataStore, @Suppress("unused") private val handler: Handler?) {

    abstract class Filter {
        internal abstract fun matches(row: HealthData): Boolean

        companion object {
            fun eq(property: String, value: Any): Filter = object : Filter() {
                override fun matches(row: HealthData) = row.values[property]?.let {
                    if (it is Number && value is Number) it.toDouble() == value.toDouble() else it == value
                } ?: false
            }

            fun and(first: Filter, vararg others: Filter): Filter = object : Filter() {
                override fun matches(row: HealthData) = first.matches(row) && others.all { it.matches(row) }
            }
        }
    }

    /** What ReadRequest and AggregateRequest share: which rows of which data type. */
    abstract class Query internal constructor(
        internal val dataType: String,
        private val filter: Filter?,
        private val timeRange: Array<Any>?,
    ) {
        internal fun rows(): List<HealthData> {
            if (dataType !in SamsungHealthApp.acquired) throw SecurityException("$dataType is not permitted")
            return SamsungHealthApp.data[dataType].orEmpty().filter { row ->
                val range = timeRange
                filter?.matches(row) != false && (range == null || run {
                    val local = row.getLong(range[0] as String) + row.getLong(range[1] as String)
                    local >= range[2] as Long && local < range[3] as Long
                })
            }
        }

        abstract class Builder<B : Builder<B>> {
            internal var dataType = ""
            internal var filter: Filter? = null
            internal var timeRange: Array<Any>? = null

            @Suppress("UNCHECKED_CAST")
            private fun self(block: () -> Unit): B { block(); return this as B }
            fun setDataType(type: String) = self { dataType = type }
            fun setFilter(filter: Filter) = self { this.filter = filter }
            fun setLocalTimeRange(startTimeProperty: String, timeOffsetProperty: String, start: Long, end: Long) =
                self { timeRange = arrayOf(startTimeProperty, timeOffsetProperty, start, end) }
        }
    }

    class ReadRequest private constructor(builder: Builder) : Query(builder.dataType, builder.filter, builder.timeRange) {
        internal val properties = builder.properties

        class Builder : Query.Builder<Builder>() {
            internal var properties: Array<String>? = null
            fun setProperties(properties: Array<String>) = apply { this.properties = properties }
            fun build() = ReadRequest(this)
        }
    }

    class AggregateRequest private constructor(builder: Builder) : Query(builder.dataType, builder.filter, builder.timeRange) {
        internal val functions = builder.functions.toList()

        /**
         * Only SUM exists in this stub, while the SDK's AggregateFunction also offers MIN, MAX and
         * AVG, among others.
         */
        enum class AggregateFunction { SUM }

        class Builder : Query.Builder<Builder>() {
            internal val functions = mutableListOf<Pair<String, String>>()
            fun addFunction(function: AggregateFunction, property: String, alias: String) =
                apply { if (function == AggregateFunction.SUM) functions += property to alias }
            fun build() = AggregateRequest(this)
        }
    }

    open class ReadResult internal constructor(private val rows: List<HealthData>) : Iterable<HealthData>, Closeable {
        override fun iterator() = rows.iterator()
        override fun close() {}
    }

    class AggregateResult internal constructor(rows: List<HealthData>) : ReadResult(rows)

    fun read(request: ReadRequest?): HealthResultHolder<ReadResult> {
        val rows = request!!.rows().map { row ->
            HealthData(request.properties?.let { keep -> row.values.filterKeys { it in keep } } ?: row.values)
        }
        return HealthResultHolder(ReadResult(rows))
    }

    fun aggregate(request: AggregateRequest?): HealthResultHolder<AggregateResult> {
        val rows = request!!.rows()
        val sums = request.functions.associate { (property, alias) -> alias to rows.sumOf { it.getDouble(property) } }
        return HealthResultHolder(AggregateResult(listOf(HealthData(sums))))
    }
}
