// Stand-in for android.app.appfunctions.ExecuteAppFunctionResponse, an Android 16 (API 36) platform class that
// the SDK 35 platform used here lacks. It carries the result document the service builds.
package android.app.appfunctions

import android.app.appsearch.GenericDocument

class ExecuteAppFunctionResponse(val resultDocument: GenericDocument) {
    companion object {
        const val PROPERTY_RETURN_VALUE = "androidAppfunctionsReturnValue"
    }
}
