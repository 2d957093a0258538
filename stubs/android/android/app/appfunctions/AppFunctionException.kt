// Stand-in for android.app.appfunctions.AppFunctionException, an Android 16 (API 36) platform class that the
// SDK 35 platform used here lacks. Only the error codes the watchlist service reports are declared.
package android.app.appfunctions

class AppFunctionException(val errorCode: Int, errorMessage: String?) : Exception(errorMessage) {
    companion object {
        const val ERROR_DENIED = 1
        const val ERROR_INVALID_ARGUMENT = 2
        const val ERROR_CANCELLED = 3
        const val ERROR_FUNCTION_NOT_FOUND = 4
        const val ERROR_APP_UNKNOWN_ERROR = 5
    }
}
