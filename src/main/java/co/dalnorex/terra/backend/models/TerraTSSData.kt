/*
 * Holds a nullable set of TSS samples, empty unless replaced.
 */
package co.dalnorex.terra.backend.models

data class TerraTSSData(
    var samples : Set<TSSSample>? = setOf(),
)
