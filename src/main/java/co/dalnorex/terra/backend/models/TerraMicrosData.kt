package co.dalnorex.terra.backend.models

/** Micronutrient values; every field is optional. */
data class TerraMicrosData(
    var biotin_mg: Double? = null,     // Biotin as mg in food
    var caffeine_mg: Double? = null,   // Caffeine as mg in food
    var chloride_mg: Double? = null,   // Chloride as mg in food
    var chromium_mg: Double? = null,   // Chromium as mg in food
    var copper_mg: Double? = null,     // Copper as mg in food
    var calcium_mg: Double? = null,    // Calcium as mg in food
    var folate_mg: Double? = null,     // Folate as mg in food
    var folic_acid_mg: Double? = null, // Folic Acid as mg in food
    var iodine_mg: Double? = null,     // Iodine as mg in food
    var iron_mg: Double? = null,       // Iron as mg in food
    var magnesium_mg: Double? = null,  // Magnesium as mg in food
    var manganese_mg: Double? = null,  // Manganese as mg in food
    var molybdenum_mg: Double? = null, // Molybdenum as mg in food
    var monounsaturated_fat_g: Double? = null,     // Monounsaturated Fat as g in food
    var niacin_mg: Double? = null,     // Niacin as mg in food
    var pantothenic_acid_mg: Double? = null,    // Pantothenic Acid as mg in food
    var phosphorus_mg: Double? = null, // Phosphorus as mg in food
    var polyunsaturated_fat_g: Double? = null,     // Polyunsaturated Fat as g in food
    var potassium_mg: Double? = null,  // Potassium as mg in food
    var riboflavin_mg: Double? = null, // Riboflavin as mg in food
    var selenium_mg: Double? = null,   // Selenium as mg in food
    var thiamin_mg: Double? = null,    // Thiamin as mg in food
    var vitamin_A_mg: Double? = null,  // Vitamin A as mg in food
    var vitamin_B12_mg: Double? = null,   // Vitamin B12 as mg in food
    var vitamin_B6_mg: Double? = null, // Vitamin B6 as mg in food
    var vitamin_C_mg: Double? = null,  // Vitamin C as mg in food
    var vitamin_D_mg: Double? = null,  // Vitamin D as mg in food
    var vitamin_E_mg: Double? = null,  // Vitamin E as mg in food
    var vitamin_K_mg: Double? = null,  // Vitamin K as mg in food
    var zinc_mg: Double? = null        // Zinc as mg in food
)
