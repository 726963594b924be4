/*
 * Reads the nutrition records one app wrote to Health Connect in a time range and hands them on as
 * JSON. The class is its own coroutine scope on a private Job and Dispatchers.IO. getNutrition
 * launches one coroutine that builds the read request, collects every page from
 * HealthConnect.readRecordsIfPermissionsIncluded, and converts each record with toMeal. It
 * serializes the list with Gson, then either posts it through the HealthConnect instance under a
 * fresh reference or passes the JSON itself to the callback. Both branches report true with a null
 * error.
 */
package co.dalnorex.terra.healthconnect.getters

import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.NutritionRecord
import androidx.health.connect.client.records.metadata.DataOrigin
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import co.dalnorex.terra.TerraError
import co.dalnorex.terra.healthconnect.HealthConnect
import co.dalnorex.terra.healthconnect.models.Meals
import com.google.gson.Gson
import java.time.Instant
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Reads the Health Connect nutrition records of one package and returns or posts them as a JSON
 * list of Meals: macronutrients in grams, cholesterol, sodium and micronutrients in milligrams,
 * calories in kilocalories.
 */
class Nutrition(
    private val healthConnectClient: HealthConnectClient,
    private val devId: String,
    private val healthConnect: HealthConnect
) : CoroutineScope {
    /**
     * Parent job of each coroutine launched by getNutrition.
     */
    private val job = Job()
    /**
     * One Gson instance serves every call. Gson leaves out null fields by default, so nutrients
     * missing from a record are absent from the JSON.
     */
    private val gson = Gson()

    /**
     * The context is rebuilt on each access from the same Job and the IO dispatcher, so the reads
     * and the posting run off the caller's thread.
     */
    override val coroutineContext: CoroutineContext
        get() = job + Dispatchers.IO

    /**
     * startDate and endDate are epoch milliseconds. With toWebhook the callback gets the reference
     * the JSON was posted under instead of the JSON.
     */
    fun getNutrition(
        packageName: String,
        startDate: Long,
        endDate: Long,
        triggeredByScheduler: Boolean,
        toWebhook: Boolean,
        callback: (Boolean, String?, TerraError?) -> Unit
    ) = launch {
        // Both bounds come from epoch milliseconds, e.g. 0 and 86_400_000 cover the first UTC day
        // of the epoch. The origin filter keeps only records written by packageName.
        val request = ReadRecordsRequest(
            recordType = NutritionRecord::class,
            timeRangeFilter = TimeRangeFilter.between(Instant.ofEpochMilli(startDate), Instant.ofEpochMilli(endDate)),
            dataOriginFilter = setOf(DataOrigin(packageName))
        )
        // Gathers meals across every page the flow emits, in arrival order.
        val meals = mutableListOf<Meals>()
        // collect suspends until the flow completes, so serialization below sees every page. If
        // nothing is emitted, meals stays empty.
        HealthConnect.readRecordsIfPermissionsIncluded(healthConnectClient, request).collect { response ->
            response.records.forEach { meals.add(it.toMeal()) }
        }
        // An empty list serializes as "[]", which is then sent like any other result.
        val json = gson.toJson(meals)
        if (toWebhook) {
            // A random UUID per call, so each posted batch has its own reference.
            val reference = UUID.randomUUID().toString()
            // "nutrition" labels the data type. The scheduler flag is passed through unchanged.
            healthConnect.postDataToTerra(json, "nutrition", devId, packageName, reference, triggeredByScheduler)
            // The callback runs only after postDataToTerra returns, and it carries the reference,
            // not the JSON.
            callback(true, reference, null)
        } else {
            // Without the webhook, the caller receives the meals JSON itself.
            callback(true, json, null)
        }
    }

    /**
     * Each optional quantity stays null when absent, through the safe calls. For example, energy
     * of 350 kcal becomes calories 350.0, and protein of 12 g becomes protein 12.0. The meal type
     * is stored as the string form of the record's mealType value.
     */
    private fun NutritionRecord.toMeal() = Meals(
        name = name,
        fiber = dietaryFiber?.inGrams,
        cholesterol = cholesterol?.inMilligrams,
        calories = energy?.inKilocalories,
        biotin = biotin?.inMilligrams,
        caffeine = caffeine?.inMilligrams,
        calcium = calcium?.inMilligrams,
        caloriesFromFat = energyFromFat?.inKilocalories,
        chloride = chloride?.inMilligrams,
        chromium = chromium?.inMilligrams,
        copper = copper?.inMilligrams,
        folate = folate?.inMilligrams,
        folicAcid = folicAcid?.inMilligrams,
        iodine = iodine?.inMilligrams,
        iron = iron?.inMilligrams,
        magnesium = magnesium?.inMilligrams,
        manganese = manganese?.inMilligrams,
        molybdenum = molybdenum?.inMilligrams,
        monounsaturatedFat = monounsaturatedFat?.inGrams,
        niacin = niacin?.inMilligrams,
        pantothenicAcid = pantothenicAcid?.inMilligrams,
        phosphorus = phosphorus?.inMilligrams,
        polyunsaturatedFat = polyunsaturatedFat?.inGrams,
        potassium = potassium?.inMilligrams,
        protein = protein?.inGrams,
        riboflavin = riboflavin?.inMilligrams,
        saturatedFat = saturatedFat?.inGrams,
        selenium = selenium?.inMilligrams,
        sodium = sodium?.inMilligrams,
        sugar = sugar?.inGrams,
        thiamin = thiamin?.inMilligrams,
        totalCarbohydrate = totalCarbohydrate?.inGrams,
        totalFat = totalFat?.inGrams,
        transFat = transFat?.inGrams,
        unsaturatedFat = unsaturatedFat?.inGrams,
        vitaminA = vitaminA?.inMilligrams,
        vitaminB12 = vitaminB12?.inMilligrams,
        vitaminB6 = vitaminB6?.inMilligrams,
        vitaminC = vitaminC?.inMilligrams,
        vitaminD = vitaminD?.inMilligrams,
        vitaminE = vitaminE?.inMilligrams,
        vitaminK = vitaminK?.inMilligrams,
        zinc = zinc?.inMilligrams,
        type = mealType.toString()
    )

    companion object {
        const val TAG = "HCNutritionGetter"
    }
}
