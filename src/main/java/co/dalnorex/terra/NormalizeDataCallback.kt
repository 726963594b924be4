/*
 * Adapts a two-argument completion into a one-argument callback that forwards server data, turning
 * cast or null failures into an UnexpectedError.
 */
package co.dalnorex.terra

class NormalizeDataCallback(private val completion: (Any?, TerraError?) -> Unit) :
    (Any?) -> Unit {
    override fun invoke(data: Any?) {
        try {
            completion(data, null)
        } catch (e: ClassCastException) {
            completion(
                null,
                UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            )
        } catch (e: NullPointerException) {
            completion(
                null,
                UnexpectedError(message = "Unexpected Error occurred while parsing data from server")
            )
        }

    }

}
