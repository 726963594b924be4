/*
 * Carries a nutrition payload: message, reference and status override TerraDataPayload, and user,
 * type and nutrition entries are added.
 */
package co.dalnorex.terra.backend.models

data class TerraNutritionDataPayload(
    override var message: String ?= null,
    override var reference: String ?= null,
    var type: String ?= null,
    override var status: String ?= null,
    var user: TerraUser ?= null,
    var data: List<TerraNutrition> ?= null
): TerraDataPayload()
