package co.dalnorex.terra

/**
 * A callback function for checking the authentication callback
 *
 * @constructor
 *
 * @param callback : the output callback
 */
internal class CheckAuthCallback(
    private val callback: (Boolean) -> Unit,
) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        // Null, any other type, or any status other than exactly "success" reports false.
        val baseResponse = result as? TerraManager.BaseResponse
        if (baseResponse?.status == "success") {
            callback(true)
        } else {
            callback(false)
        }
    }
}
