/*
 * Completion handler for athlete results that ignores the success flag.
 */
package co.dalnorex.terra

object AthleteNoOpCallback : ((Boolean) -> Unit) {
    override fun invoke(success: Boolean) {

    }
}
