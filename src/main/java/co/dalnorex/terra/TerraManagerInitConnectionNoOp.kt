/*
 * Connection-init completion whose invoke body is empty, ignoring success and error.
 */
package co.dalnorex.terra

internal object TerraManagerInitConnectionNoOp : (Boolean, TerraError?) -> Unit {
    override fun invoke(success: Boolean, error: TerraError?) {
    }
}
