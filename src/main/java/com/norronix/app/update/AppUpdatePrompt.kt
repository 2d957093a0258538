/*
 * Checks once, on first composition, whether the installed build is behind by querying the update
 * endpoint with platform, version name and build number, and shows a dialog for any status other
 * than "current". The request runs on the IO dispatcher. Any failure, such as an exception, a
 * non-2xx code, bad JSON or a missing key, is logged and yields null, so no dialog appears. One
 * remembered state is written by both the check and the dialog's buttons, and setting it to null
 * hides the dialog. A "required" notice turns off the Later button, back press and outside taps.
 */
package com.norronix.app.update

import com.norronix.app.networking.apiBaseURL
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

@Composable
fun AndroidAppUpdatePrompt() {
    val context = LocalContext.current
    // Null means no prompt; this state alone decides whether the dialog is drawn.
    var update by remember { mutableStateOf<UpdateNotice?>(null) }
    // The Unit key runs the check once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        update = withContext(Dispatchers.IO) {
            runCatching {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                // longVersionCode exists from API 28 (P); older devices use the deprecated int
                // versionCode widened to Long.
                val build = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
                // A missing version name is sent as "0".
                val version = packageInfo.versionName ?: "0"
                val platform = updatePlatform(context)
                // Only the version is URL-encoded, since platform is one of three fixed tokens and
                // build is a number.
                val endpoint = "${apiBaseURL()}/v1/app-update?platform=$platform&version=${URLEncoder.encode(version, "UTF-8")}&build=$build"
                // A fresh client with short timeouts (4 s connect, 6 s read) keeps a slow server
                // from holding the check for long.
                val response = OkHttpClient.Builder().connectTimeout(4, TimeUnit.SECONDS).readTimeout(6, TimeUnit.SECONDS).build()
                    .newCall(Request.Builder().url(endpoint).get().build()).execute()
                response.use {
                    // A non-2xx code throws IllegalStateException, which runCatching turns into a
                    // null result.
                    check(it.isSuccessful) { "HTTP ${it.code}" }
                    val body = JSONObject(it.body?.string().orEmpty())
                    // The log line reads latest_version and latest_build, so a response missing
                    // either fails the whole check even when the status is "current".
                    Log.i("AppUpdate", "checked platform=$platform installed=$version($build) status=${body.getString("status")} latest=${body.getString("latest_version")}(${body.getLong("latest_build")})")
                    // A "current" status gives null, "required" gives a notice with required true,
                    // and any other status gives a dismissible notice.
                    body.takeIf { json -> json.getString("status") != "current" }?.let { json ->
                        UpdateNotice(json.getString("title"), json.getString("message"), json.getString("latest_version"), json.getString("update_url"), json.getString("status") == "required")
                    }
                }
            }.onFailure { Log.w("AppUpdate", "check failed; launch continues", it) }.getOrNull()
        }
    }
    // Returns early and draws nothing while the check runs, after it fails, or after dismissal.
    val item = update ?: return
    // Outside taps never dismiss, and back press and onDismissRequest close the dialog only for
    // non-required updates.
    Dialog(onDismissRequest = { if (!item.required) update = null }, properties = DialogProperties(dismissOnBackPress = !item.required, dismissOnClickOutside = false)) {
        Surface(shape = RoundedCornerShape(28.dp), tonalElevation = 12.dp) {
            Column(Modifier.padding(28.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                Text(item.title, fontSize = 26.sp, fontWeight = FontWeight.Black)
                Text(item.message, fontSize = 15.sp, color = UpdateDialogColors.TextSecondary, lineHeight = 22.sp)
                Text("Latest version ${item.version}", fontSize = 14.sp, color = UpdateDialogColors.Red, fontWeight = FontWeight.Bold)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxWidth()) {
                    // A required update offers no way to postpone it.
                    if (!item.required) Button(onClick = { update = null }, modifier = Modifier.weight(1f), colors = ButtonDefaults.buttonColors(containerColor = UpdateDialogColors.SurfaceVariant)) { Text("Later") }
                    // Opening the URL does not clear the state, so the dialog is still shown when
                    // the user comes back.
                    Button(
                        onClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(containerColor = UpdateDialogColors.Red, contentColor = UpdateDialogColors.OnRed),
                    ) { Text("Update Now", fontSize = 16.sp, fontWeight = FontWeight.Black) }
                }
            }
        }
    }
}

/**
 * The Fire TV feature is checked first, so those devices report "fire_tv" even if their UI mode is
 * television.
 */
private fun updatePlatform(context: Context): String {
    if (context.packageManager.hasSystemFeature("amazon.hardware.fire_tv")) return "fire_tv"
    val mode = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
    // If the UiModeManager cast yields null, the platform falls back to "android".
    return if (mode?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) "android_tv" else "android"
}
