// Stand-in for android.app.appfunctions.ExecuteAppFunctionRequest, an Android 16 (API 36) platform class that
// the SDK 35 platform used here lacks. It carries the function id and the parameter document the service reads.
package android.app.appfunctions

import android.app.appsearch.GenericDocument

class ExecuteAppFunctionRequest(val functionIdentifier: String, val parameters: GenericDocument)
