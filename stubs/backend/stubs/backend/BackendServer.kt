// Working replacement of the SDK's backend, which can't be had: an HTTP server on 127.0.0.1 on a
// free port, started in-process by tests, the example and runs. It serves only the endpoints the
// SDK calls and computes every answer from what it receives and what it holds. Its settings are
// given by whoever starts it: the dev-ids it knows (each with its x-api-key), the tokens it
// accepts, the user limit per dev-id, the scopes and the webhook intervals. start() points the SDK
// at it through the system property that Constants.kt reads.
//
// FreeStyle Libre calibration (POST /fsl/calibrate) uses a plain conversion: a raw sensor reading
// becomes raw / 8.5 mg/dL, rounded to one decimal.
package stubs.backend

import co.dalnorex.terra.backend.models.*
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneOffset
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.math.roundToInt

class BackendServer(
    private val developers: Map<String, String>,
    private val tokens: Set<String>,
    private val userLimit: Int,
    private val fullScopes: String = "1101111",
    private val webhookIntervals: List<Int> = listOf(20, 480, 480, 480, 480),
) : AutoCloseable {

    data class User(val userId: String, val devId: String, val resource: String, val identifier: String?, val referenceId: String?)

    /** One upload to /hooks/healthconnect/{type}/push: the raw JSON under its user and reference. */
    data class Push(val type: String, val identifier: String, val reference: String?, val triggeredByScheduler: Boolean, val data: String)

    val users: MutableList<User> = mutableListOf()
    val pushes: MutableList<Push> = mutableListOf()

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/v2"

    fun start(): BackendServer = apply {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/v2/") { exchange -> synchronized(this) { handle(exchange) } }
        server.start()
        System.setProperty(URL_PROPERTY, url)
    }

    /** Stops serving; the SDK stays pointed here, so a late request reaches no other host. */
    override fun close() = server.stop(0)

    /** A user the backend already knows, as one made on another day by authenticateSDKUser. */
    fun addUser(devId: String, resource: String, identifier: String?): String = synchronized(this) {
        User(UUID.randomUUID().toString(), devId, resource, identifier, null).also { users += it }.userId
    }

    private class Answer(val status: Int, val body: Any)

    private fun error(status: Int, message: String) = Answer(status, mapOf("status" to "error", "message" to message))

    private fun handle(exchange: HttpExchange) {
        val answer = try {
            route(exchange)
        } catch (e: Exception) {
            error(400, e.toString())
        }
        val bytes = (gson.toJson(answer.body) + "\n").toByteArray()
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(exchange: HttpExchange): Answer {
        val path = exchange.requestURI.path.removePrefix("/v2/").split("/")
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().decodeToString()
        val devId = exchange.requestHeaders.getFirst("dev-id")
        if (devId !in developers) return error(403, "Invalid dev-id was provided")
        val method = exchange.requestMethod
        return when {
            path == listOf("auth", "initSDK") -> initSdk(devId!!, query.getValue("resource_user_identifier"))
            path == listOf("auth", "authenticateSDKUser") && method == "POST" ->
                if (exchange.requestHeaders.getFirst("token") !in tokens) error(401, "Invalid authentication token passed")
                else authenticate(devId!!, query.getValue("resource").uppercase(), query.getValue("resource_user_identifier"), query["reference_id"])
            path.size == 3 && path[0] == "auth" && path[2] == "check_auth" ->
                if (findUser(devId!!, path[1].uppercase(), query.getValue("resource_user_identifier")) != null) Answer(200, mapOf("status" to "success"))
                else error(404, "User not found")
            path.size == 3 && path[0] == "normalize" -> {
                val resource = if (path[2] == "google_fit") "GOOGLEFIT" else path[2].uppercase()
                val user = findUser(devId!!, resource, query.getValue("resource_user_id"))
                Answer(200, payload(path[1], user, normalize(path[1], resource, JsonParser.parseString(body).asJsonArray)))
            }
            path.size == 4 && path[0] == "hooks" && path[3] == "push" -> {
                pushes += Push(path[2], query.getValue("resource_user_id"), query["payload_reference"],
                    query["triggered_by_scheduler"] == "true", body)
                Answer(200, mapOf("status" to "success"))
            }
            path == listOf("fsl", "calibrate") -> Answer(200, calibrate(JsonParser.parseString(body).asJsonObject))
            exchange.requestHeaders.getFirst("x-api-key") != developers[devId] -> error(401, "Invalid x-api-key")
            path == listOf("auth", "authenticateUser") -> {
                val resource = query.getValue("resource")
                when {
                    users.count { it.devId == devId } >= userLimit -> error(403, "Current user limit has been reached")
                    else -> Answer(200, AuthenticateUser("success", addUser(devId!!, resource, null), resource))
                }
            }
            path == listOf("auth", "deauthenticateUser") && method == "DELETE" ->
                if (users.removeIf { it.devId == devId && it.userId == query["user_id"] }) Answer(200, mapOf("status" to "success"))
                else error(404, "User not found")
            path.size == 1 && path[0] in DATA_TYPES -> held(devId!!, path[0], query)
            else -> error(404, "No such endpoint")
        }
    }

    private fun findUser(devId: String, resource: String, identifier: String) =
        users.firstOrNull { it.devId == devId && it.resource == resource && it.identifier == identifier }

    private fun initSdk(devId: String, deviceId: String): Answer = Answer(200, mapOf(
        "status" to "success",
        "users" to users.filter { it.devId == devId && it.identifier?.startsWith(deviceId) == true }
            .map { mapOf("user_id" to it.userId, "resource" to it.resource) },
        "scopes" to fullScopes,
        "full_scopes" to fullScopes,
        "webhook_intervals" to webhookIntervals,
    ))

    private fun authenticate(devId: String, resource: String, identifier: String, referenceId: String?): Answer {
        val user = findUser(devId, resource, identifier)
            ?: if (users.count { it.devId == devId } >= userLimit) return error(403, "Current user limit has been reached")
            else User(UUID.randomUUID().toString(), devId, resource, identifier, referenceId).also { users += it }
        return Answer(200, mapOf("status" to "success", "user_id" to user.userId, "reference_id" to user.referenceId))
    }

    private fun payload(type: String, user: User?, data: List<Any>?) = mutableMapOf<String, Any?>(
        "status" to "success",
        "type" to type,
        "user" to user?.let { TerraUser(it.userId, it.resource, it.referenceId) },
        (if (type == "athlete") "athlete" else "data") to data,
    )

    /** GET /{type}: what was pushed for the user, normalized, whose start lies in the window. */
    private fun held(devId: String, type: String, query: Map<String, String>): Answer {
        val user = users.firstOrNull { it.devId == devId && it.userId == query["user_id"] } ?: return error(404, "User not found")
        if (query["to_webhook"] != "false") return Answer(200, payload(type, user, null) + ("message" to "Data sent to webhook"))
        val start = query.getValue("start_date").toLong() * 1000
        val end = query.getValue("end_date").toLong() * 1000
        val items = JsonArray()
        pushes.filter { it.type == type && it.identifier == user.identifier }
            .forEach { push -> JsonParser.parseString(push.data).asJsonArray.forEach { items.add(it) } }
        val inWindow = JsonArray()
        items.filter { item -> startOf(item.asJsonObject)?.let { it in start..end } ?: true }.forEach { inWindow.add(it) }
        return Answer(200, payload(type, user, if (type == "athlete") null else normalize(type, user.resource, inWindow)))
    }

    private fun startOf(item: JsonObject) = listOf("startTimeMilli", "startTimeInMilli").firstNotNullOfOrNull { long(item, it) }

    // ---- normalization of the raw JSON the getters send (the healthconnect/models shapes) ----

    private fun double(item: JsonObject, key: String): Double? = item.get(key)?.takeIf { !it.isJsonNull }?.asDouble
    private fun long(item: JsonObject, key: String): Long? = item.get(key)?.takeIf { !it.isJsonNull }?.asLong
    private fun time(millis: Long?): String? = millis?.let { Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toString() }
    private fun objects(item: JsonObject, key: String): List<JsonObject> =
        item.get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map(JsonElement::getAsJsonObject) ?: emptyList()

    private fun normalize(type: String, resource: String, items: JsonArray): List<Any> = items.map { element ->
        val item = element.asJsonObject
        when (type) {
            "daily" -> TerraDaily(
                metadata = TerraDailyMetaData(time(long(item, "startTimeMilli")), time(long(item, "endTimeMilli"))),
                heart_rate_data = heartRate(item),
                distance_data = TerraDailyDistanceData(
                    floors_climbed = double(item, "floorsClimbed"),
                    elevation = TerraElevationData(gain_actual_meters = double(item, "elevationGainedM")),
                    distance_meters = double(item, "distanceM"),
                    steps = double(item, "steps"),
                ),
                calories_data = calories(item, "basalEnergyBurnt"),
                active_durations_data = activeDurations(item),
            )
            "sleep" -> {
                val stages = objects(item, "sleepSamples")
                val seconds = { names: Set<String> ->
                    stages.filter { it.get("stage").asString in names }
                        .sumOf { (long(it, "endTimestampInMilli")!! - long(it, "startTimestampInMilli")!!) / 1000.0 }
                }
                TerraSleep(
                    metadata = TerraSleepMetaData(time(long(item, "endTimeInMilli")), time(long(item, "startTimeInMilli"))),
                    heart_rate_data = heartRate(item),
                    sleep_durations_data = TerraSleepDurationData(
                        asleep = TerraAsleepDurationData(
                            duration_deep_sleep_state_seconds = seconds(setOf("deep")),
                            duration_REM_sleep_state_seconds = seconds(setOf("rem")),
                            duration_light_sleep_state_seconds = seconds(setOf("light")),
                            duration_asleep_state_seconds = seconds(setOf("sleeping", "light", "deep", "rem")),
                        ),
                        awake = TerraAwakeDurationsData(duration_awake_state_seconds = seconds(setOf("awake"))),
                        hypnogram_samples = stages.map {
                            HypnogramSample(time(long(it, "startTimestampInMilli")), HYPNOGRAM_LEVELS[it.get("stage").asString] ?: 0)
                        }.toSet(),
                    ),
                    respiration_data = TerraRespirationData(
                        breaths_data = TerraBreathsData(samples = objects(item, "respiratoryData")
                            .map { BreathSample(time(long(it, "timestampInMilli")), double(it, "breathPerMin")) }.toSet()),
                        oxygen_saturation_data = TerraOxygenSaturationData(samples = objects(item, "spo2")
                            .map { SPO2Sample(time(long(it, "timestampInMilli")), double(it, "Spo2Percentage")) }.toSet()),
                    ),
                )
            }
            "body" -> {
                val at = { sample: JsonObject -> time(long(sample, "timestampInMilli")) }
                val measurements = objects(item, "weightInKg").map { MeasurementDataSample(at(it), weight_kg = double(it, "weight")) } +
                    objects(item, "heightInM").map { MeasurementDataSample(at(it), height_cm = double(it, "height")?.times(if (resource == "GOOGLEFIT") 100.0 else 1.0)) } +
                    objects(item, "bodyFat").map { MeasurementDataSample(at(it), fat_percentage = double(it, "bodyFat")) } +
                    objects(item, "bmr").map { MeasurementDataSample(at(it), BMR = double(it, "bmr")) } +
                    objects(item, "boneMass").map { MeasurementDataSample(at(it), bone_mass_g = double(it, "boneMass")?.times(1000)) } +
                    objects(item, "leanBodyMass").map { MeasurementDataSample(at(it), lean_mass_g = double(it, "leanBodyMass")?.times(1000)) }
                val spo2 = objects(item, "spo2").map { OxygenSaturationSample(double(it, "Spo2Percentage"), at(it)) }
                TerraBody(
                    metadata = TerraBodyMetaData(time(long(item, "startTimeInMilli")), time(long(item, "endTimeInMilli"))),
                    measurements_data = TerraMeasurementsData(measurements.toSet()),
                    heart_data = TerraBodyHeartData(heart_rate_data = heartRate(item)),
                    oxygen_data = TerraOxygenData(
                        avg_saturation_percentage = spo2.mapNotNull { it.percentage }.takeIf { it.isNotEmpty() }?.average(),
                        saturation_samples = spo2.toSet(),
                    ),
                    blood_pressure_data = TerraBloodPressureData(objects(item, "bloodPressure")
                        .map { BloodPressureSample(at(it), double(it, "diastolic"), double(it, "systolic")) }.toSet()),
                    // Health Connect gives mmol/L, Samsung Health mg/dL.
                    glucose_data = TerraGlucoseData(blood_glucose_samples = ArrayList(objects(item, "bloodGlucose").map {
                        GlucoseDataSample(at(it), double(it, "bloodGlucodeLevel")?.times(if (resource == "GOOGLEFIT") 18.0 else 1.0))
                    })),
                    temperature_data = TerraTemperatureData(body_temperature_samples = objects(item, "bodyTemperature")
                        .map { TemperatureSample(double(it, "temperature"), at(it)) }.toSet()),
                )
            }
            "activity" -> TerraActivity(
                metadata = TerraActivityMetaData(
                    name = item.get("activityType")?.asString,
                    start_time = time(long(item, "startTimeMilli")),
                    end_time = time(long(item, "endTimeMilli")),
                ),
                heart_rate_data = heartRate(item),
                distance_data = TerraDistanceData(summary = TerraDistanceSummaryData(
                    floors_climbed = double(item, "floorsClimbed"),
                    elevation = TerraElevationData(gain_actual_meters = double(item, "elevationGainedM")),
                    distance_meters = double(item, "distanceM"),
                    steps = double(item, "steps"),
                )),
                calories_data = calories(item, "bmrCalories"),
                movement_data = TerraMovementData(
                    avg_speed_meters_per_second = double(item, "avgSpeed"),
                    max_speed_meters_per_second = double(item, "maxSpeed"),
                    speed_samples = objects(item, "speed")
                        .map { SpeedSample(time(long(it, "timestampInMilli")), double(it, "speed")?.toString()) }.toSet(),
                ),
                active_durations_data = activeDurations(item),
            )
            "nutrition" -> {
                val macros = TerraMacrosData(
                    cholesterol_mg = double(item, "cholesterol"),
                    carbohydrates_g = double(item, "totalCarbohydrate"),
                    sodium_mg = double(item, "sodium"),
                    fiber_g = double(item, "fiber"),
                    sugar_g = double(item, "sugar"),
                    protein_g = double(item, "protein"),
                    calories = double(item, "calories"),
                    fat_g = double(item, "totalFat"),
                    trans_fat_g = double(item, "transFat"),
                    saturated_fat_g = double(item, "saturatedFat"),
                )
                TerraNutrition(
                    meals = setOf(TerraMealsData(name = item.get("name")?.asString, macros = macros,
                        type = item.get("type")?.asString?.toIntOrNull())),
                    summary = TerraNutritionSummary(macros = macros),
                )
            }
            else -> throw IllegalArgumentException("Unsupported data type $type")
        }
    }

    private fun calories(item: JsonObject, basalKey: String) = TerraCaloriesData(
        net_activity_calories = double(item, "activeEnergyBurnt"),
        BMR_calories = double(item, basalKey),
        total_burned_calories = double(item, "totalEnergyBurnt"),
    )

    private fun activeDurations(item: JsonObject) =
        TerraActiveDurationsData(activity_seconds = double(item, "activityMilliSeconds")?.div(1000))

    private fun heartRate(item: JsonObject) = TerraHeartRateData(
        summary = TerraHeartRateSummaryData(
            min_hr = double(item, "minHr"),
            avg_hr = double(item, "avgHr"),
            max_hr = double(item, "maxHr"),
            resting_hr = double(item, "restingHr"),
            avg_hr_variability_rmssd = double(item, "avgHrv"),
        ),
        detailed = TerraHeartRateDetailedData(
            hr_samples = objects(item, "hr").map { HRSample(time(long(it, "timestampInMilli")), double(it, "hr")) }.toSet(),
            hrv_samples_rmssd = objects(item, "hrv").map { HRVSampleRMSSD(time(long(it, "timestampInMilli")), double(it, "hrv")) }.toSet(),
        ),
    )

    /** Turns a FreeStyle Libre 1 memory image into glucose values (see the top of this file). */
    private fun calibrate(request: JsonObject): Map<String, Any> {
        val memory = request.get("rawBytes").asString.chunked(2).map { it.toInt(16) }
        val raw = { offset: Int -> ((memory[offset + 1] and 0x1F) shl 8) or memory[offset] }
        val glucose = { offset: Int -> (raw(offset) / 8.5 * 10).roundToInt() / 10.0 }
        val trend = (1..16).map { glucose(28 + Math.floorMod(memory[26] - it, 16) * 6) }
        val history = (1..32).map { glucose(124 + Math.floorMod(memory[27] - it, 32) * 6) }
        val ageMinutes = (memory[317] shl 8) or memory[316]
        return mapOf(
            "data" to history,
            "trend" to trend,
            "activationTimestamp" to Instant.now().minusSeconds(ageMinutes * 60L).toString(),
        )
    }

    companion object {
        const val URL_PROPERTY = "co.dalnorex.terra.base.url"
        private val DATA_TYPES = setOf("athlete", "daily", "sleep", "activity", "body", "nutrition", "menstruation")
        private val HYPNOGRAM_LEVELS = mapOf("awake" to 1, "sleeping" to 2, "out_of_bed" to 3, "light" to 4, "deep" to 5, "rem" to 6)
    }
}
