/*
 * Supplies a scheduler callback that ignores its result and schedules nothing.
 */
package co.dalnorex.terra

internal object SchedulerNoOpCallback : (Boolean, TerraError?) -> Unit {
    override fun invoke(success: Boolean, error: TerraError?) { }
}
