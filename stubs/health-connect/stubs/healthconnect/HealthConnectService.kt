// Stand-in for the phone's Health Connect service (the platform's "healthconnect" system service),
// which Robolectric does not publish. install() registers it so that the real client library
// (connect-client) reaches it through android.health.connect.HealthConnectManager, as on a phone.
// It holds records in memory by type with their data origin; reads them by type, time range and
// data origin, in pages; computes the aggregates the SDK asks for from them; keeps a change log
// behind change tokens; and refuses reading a type whose read permission the app has not been
// granted. Runs put records in through the real client (insert, naming the app that writes them)
// and grant permissions as the user would (grant).
package stubs.healthconnect

import android.app.Activity
import android.content.AttributionSource
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.health.connect.AggregateRecordsResponse
import android.health.connect.AggregateResult
import android.health.connect.HealthConnectException
import android.health.connect.HealthPermissions
import android.health.connect.aidl.AggregateDataRequestParcel
import android.health.connect.aidl.AggregateDataResponseParcel
import android.health.connect.aidl.HealthConnectExceptionParcel
import android.health.connect.aidl.IAggregateRecordsResponseCallback
import android.health.connect.aidl.IChangeLogsResponseCallback
import android.health.connect.aidl.IGetChangeLogTokenCallback
import android.health.connect.aidl.IHealthConnectService
import android.health.connect.aidl.IInsertRecordsResponseCallback
import android.health.connect.aidl.IReadRecordsResponseCallback
import android.health.connect.aidl.InsertRecordsResponseParcel
import android.health.connect.aidl.ReadRecordsRequestParcel
import android.health.connect.aidl.ReadRecordsResponseParcel
import android.health.connect.aidl.RecordsParcel
import android.health.connect.changelog.ChangeLogTokenRequest
import android.health.connect.changelog.ChangeLogTokenResponse
import android.health.connect.changelog.ChangeLogsRequest
import android.health.connect.changelog.ChangeLogsResponse
import android.health.connect.datatypes.*
import android.health.connect.datatypes.units.Energy
import android.health.connect.datatypes.units.Length
import android.health.connect.datatypes.units.Power
import android.health.connect.datatypes.units.Velocity
import android.health.connect.internal.datatypes.InstantRecordInternal
import android.health.connect.internal.datatypes.IntervalRecordInternal
import android.health.connect.internal.datatypes.RecordInternal
import android.health.connect.internal.datatypes.utils.AggregationTypeIdMapper
import android.health.connect.internal.datatypes.utils.RecordTypePermissionCategoryMapper
import androidx.health.connect.client.HealthConnectClient
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowServiceManager
import java.util.UUID
import androidx.health.connect.client.records.Record as ClientRecord
import kotlin.math.max
import kotlin.math.min

object HealthConnectService : IHealthConnectService.Default() {
    private class ChangeToken(val recordTypes: Set<Int>, val packages: Set<String>, val position: Int)

    private val records = mutableListOf<RecordInternal<*>>()
    private val changeLog = mutableListOf<RecordInternal<*>>()
    private val tokens = mutableListOf<ChangeToken>()

    /** The most records one page of a read or of a change log holds. */
    var pageSize = 1000

    /** The app that inserted records are written for; the calling app when null. */
    private var writer: String? = null

    /** Publishes the service to the app, empty; before the app first asks for it. */
    fun install() = synchronized(this) {
        records.clear()
        changeLog.clear()
        tokens.clear()
        pageSize = 1000
        writer = null
        ShadowServiceManager.addBinderService(Context.HEALTHCONNECT_SERVICE, IHealthConnectService::class.java, this)
    }

    /** Puts records in through the real client, as written by the app `packageName`. */
    fun insert(packageName: String, vararg records: ClientRecord) {
        writer = packageName
        try {
            runBlocking { HealthConnectClient.getOrCreate(RuntimeEnvironment.getApplication()).insertRecords(records.toList()) }
        } finally {
            writer = null
        }
    }

    /** Answers the app's pending permission request as the user would, allowing `granted`. */
    fun grant(activity: Activity, granted: Set<String>) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(activity.application).grantPermissions(*granted.toTypedArray())
        val info = shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName)
        val requested = info.requestedPermissions!!
        info.requestedPermissionsFlags = IntArray(requested.size) { i ->
            (info.requestedPermissionsFlags?.getOrNull(i) ?: 0) or
                (if (requested[i] in granted) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0)
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            request.requestedPermissions.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray())
    }

    private fun permitted(recordType: Int) = RuntimeEnvironment.getApplication().checkSelfPermission(
        HealthPermissions.getHealthReadPermission(RecordTypePermissionCategoryMapper.getHealthPermissionCategoryForRecordType(recordType))
    ) == PackageManager.PERMISSION_GRANTED

    private fun refused(recordType: Int) =
        HealthConnectExceptionParcel(HealthConnectException(HealthConnectException.ERROR_SECURITY, "Reading record type $recordType is not permitted"))

    private fun start(record: RecordInternal<*>) =
        if (record is IntervalRecordInternal<*>) record.startTimeInMillis else (record as InstantRecordInternal<*>).timeInMillis

    private fun end(record: RecordInternal<*>) =
        if (record is IntervalRecordInternal<*>) record.endTimeInMillis else (record as InstantRecordInternal<*>).timeInMillis

    /** Instant records whose time lies in [from, to); interval records that overlap it. */
    private fun select(types: Collection<Int>, from: Long, to: Long, packages: Collection<String>) = records.filter {
        it.recordType in types && (packages.isEmpty() || it.packageName in packages) &&
            (if (it is IntervalRecordInternal<*>) start(it) < to && end(it) > from else start(it) in from until to)
    }

    /**
     * Unlike the platform, which refuses an insert without the type's write permission and records
     * the calling app as the data origin, this stub checks no permission and takes the package set
     * by insert() when there is one.
     */
    override fun insertRecords(source: AttributionSource, parcel: RecordsParcel, callback: IInsertRecordsResponseCallback) {
        val inserted = synchronized(this) {
            parcel.records.map {
                it.setUuid(UUID.randomUUID()).setPackageName(writer ?: source.packageName).setLastModifiedTime(System.currentTimeMillis())
            }.also { records += it; changeLog += it }
        }
        callback.onResult(InsertRecordsResponseParcel(inserted.map { it.uuid.toString() }))
    }

    override fun readRecords(source: AttributionSource, request: ReadRecordsRequestParcel, callback: IReadRecordsResponseCallback) {
        if (!permitted(request.recordType)) return callback.onError(refused(request.recordType))
        val page = synchronized(this) {
            val matching = select(listOf(request.recordType), request.startTime, request.endTime, request.packageFilters)
                .sortedBy { start(it) }.let { if (request.isAscending) it else it.reversed() }
            // A page token holds the offset of its page and, in its lowest bit, a descending order,
            // which the platform's request reads back from it.
            val offset = max(request.pageToken / 2, 0).toInt()
            val size = min(request.pageSize, pageSize)
            ReadRecordsResponseParcel(RecordsParcel(matching.drop(offset).take(size)),
                if (offset + size < matching.size) (offset + size) * 2L + (if (request.isAscending) 0 else 1) else -1)
        }
        callback.onResult(page)
    }

    override fun aggregateRecords(source: AttributionSource, request: AggregateDataRequestParcel, callback: IAggregateRecordsResponseCallback) {
        val types = request.aggregateIds.map { AggregationTypeIdMapper.getInstance().getAggregationTypeFor(it) }
        types.flatMap { it.applicableRecordTypeIds }.firstOrNull { !permitted(it) }?.let { return callback.onError(refused(it)) }
        val results = synchronized(this) {
            request.aggregateIds.zip(types).mapNotNull { (id, type) -> aggregate(type, request)?.let { id to it } }.toMap()
        }
        callback.onResult(AggregateDataResponseParcel(listOf(AggregateRecordsResponse<Any>(results))))
    }

    /** One aggregate over the records in range; null when there are none. */
    private fun aggregate(type: AggregationType<*>, request: AggregateDataRequestParcel): AggregateResult<*>? {
        val from = request.startTime
        val to = request.endTime
        val matching = select(type.applicableRecordTypeIds, from, to, request.packageFilters).sortedBy { start(it) }
        if (matching.isEmpty()) return null
        val value = if (type.aggregateOperationType == AggregationType.SUM) {
            matching.mapIndexed { i, internal ->
                when (val record = internal.toExternalRecord()) {
                    is BasalMetabolicRateRecord -> {
                        // A basal rate holds until the next one: watts over that time, in calories.
                        val until = matching.getOrNull(i + 1)?.let { start(it) } ?: to
                        record.basalMetabolicRate.inWatts * (min(until, to) - max(start(internal), from)) / 1000 / 4.184
                    }
                    else -> {
                        // Interval amounts count in proportion to their overlap with the range.
                        val share = if (end(internal) > start(internal))
                            (min(end(internal), to) - max(start(internal), from)).toDouble() / (end(internal) - start(internal)) else 1.0
                        amount(record) * share
                    }
                }
            }.sum()
        } else {
            val values = matching.flatMap { samples(it.toExternalRecord(), from, to) }
            if (values.isEmpty()) return null
            when (type.aggregateOperationType) {
                AggregationType.MAX -> values.max()
                AggregationType.MIN -> values.min()
                AggregationType.AVG -> values.average()
                else -> values.size.toDouble()
            }
        }
        val result: Any = when (type.aggregateResultClass) {
            Long::class.javaObjectType -> Math.round(value)
            Energy::class.java -> Energy.fromCalories(value)
            Length::class.java -> Length.fromMeters(value)
            Power::class.java -> Power.fromWatts(value)
            Velocity::class.java -> Velocity.fromMetersPerSecond(value)
            else -> value
        }
        return AggregateResult(result).setDataOrigins(matching.map { it.packageName }.distinct())
    }

    private fun amount(record: Record): Double = when (record) {
        is StepsRecord -> record.count.toDouble()
        is DistanceRecord -> record.distance.inMeters
        is ElevationGainedRecord -> record.elevation.inMeters
        is FloorsClimbedRecord -> record.floors
        is ActiveCaloriesBurnedRecord -> record.energy.inCalories
        is TotalCaloriesBurnedRecord -> record.energy.inCalories
        else -> throw UnsupportedOperationException("No sum for $record")
    }

    private fun samples(record: Record, from: Long, to: Long): List<Double> = when (record) {
        is HeartRateRecord -> record.samples.filter { it.time.toEpochMilli() in from until to }.map { it.beatsPerMinute.toDouble() }
        is RestingHeartRateRecord -> listOf(record.beatsPerMinute.toDouble())
        is PowerRecord -> record.samples.filter { it.time.toEpochMilli() in from until to }.map { it.power.inWatts }
        is SpeedRecord -> record.samples.filter { it.time.toEpochMilli() in from until to }.map { it.speed.inMetersPerSecond }
        else -> throw UnsupportedOperationException("No samples for $record")
    }

    override fun getChangeLogToken(source: AttributionSource, request: ChangeLogTokenRequest, callback: IGetChangeLogTokenCallback) {
        val token = synchronized(this) {
            tokens += ChangeToken(request.recordTypesList.toSet(), request.packageNamesToFilter.toSet(), changeLog.size)
            tokens.size - 1
        }
        callback.onResult(ChangeLogTokenResponse(token.toString()))
    }

    override fun getChangeLogs(source: AttributionSource, request: ChangeLogsRequest, callback: IChangeLogsResponseCallback) {
        val response = synchronized(this) {
            val token = tokens[request.token.toInt()]
            val changes = changeLog.withIndex().drop(token.position).filter { (_, it) ->
                it.recordType in token.recordTypes && (token.packages.isEmpty() || it.packageName in token.packages)
            }
            val page = changes.take(min(request.pageSize, pageSize))
            val hasMore = changes.size > page.size
            val position = if (hasMore) page.last().index + 1 else changeLog.size
            tokens += ChangeToken(token.recordTypes, token.packages, position)
            // The deleted-records list is always empty in this stub, whereas the platform reports
            // deletions there.
            ChangeLogsResponse(RecordsParcel(page.map { it.value }), emptyList(), (tokens.size - 1).toString(), hasMore)
        }
        callback.onResult(response)
    }
}
