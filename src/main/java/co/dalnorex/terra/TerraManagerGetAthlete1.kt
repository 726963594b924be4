package co.dalnorex.terra

/**
 * Completion that discards the success flag; invoke has no effect.
 */
object TerraManagerGetAthlete1 : ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {

    }
}
