// Stand-in for android.app.appfunctions.AppFunctionService, an Android 16 (API 36) platform class that the
// SDK 35 platform used here lacks. It only declares the function the watchlist service overrides; the system
// binding that would call it exists from API 36 only, so this stand-in hands out no binder.
package android.app.appfunctions

import android.app.Service
import android.content.Intent
import android.content.pm.SigningInfo
import android.os.CancellationSignal
import android.os.IBinder
import android.os.OutcomeReceiver

abstract class AppFunctionService : Service() {
    abstract fun onExecuteFunction(
        request: ExecuteAppFunctionRequest,
        callingPackage: String,
        signingInfo: SigningInfo,
        cancellationSignal: CancellationSignal,
        callback: OutcomeReceiver<ExecuteAppFunctionResponse, AppFunctionException>
    )

    override fun onBind(intent: Intent?): IBinder? = null
}
