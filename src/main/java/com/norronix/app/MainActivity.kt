package com.norronix.app

import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat

class MainActivity : ComponentActivity() {

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first after onCreate. The provider returns the same
        // view model each time while the activity's store lives.
        androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java].triggerCloudSync()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The AndroidX splash screen must be installed before super.onCreate.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        WindowCompat.setDecorFitsSystemWindows(window, false)

        try {
            // A Cast failure is logged and ignored so the app still starts without Cast.
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            android.util.Log.e("AkiCast", "CastContext init failed", e)
        }

        splashScreen.setOnExitAnimationListener { splashScreenView ->
            var iconView: View? = null
            // Reading iconView can throw; if it does, the splash is removed at once with no
            // animation.
            try {
                iconView = splashScreenView.iconView
            } catch (_: Exception) {}

            if (iconView != null) {
                val scaleX = ObjectAnimator.ofFloat(
                    iconView,
                    View.SCALE_X,
                    1.0f,
                    5.0f
                )
                val scaleY = ObjectAnimator.ofFloat(
                    iconView,
                    View.SCALE_Y,
                    1.0f,
                    5.0f
                )
                // The icon grows from 1x to 5x while the whole splash fades out, over 500 ms with
                // acceleration.
                val alpha = ObjectAnimator.ofFloat(splashScreenView.view, View.ALPHA, 1.0f, 0.0f)

                val animatorSet = android.animation.AnimatorSet()
                animatorSet.interpolator = android.view.animation.AccelerateInterpolator()
                animatorSet.duration = 500L
                animatorSet.playTogether(scaleX, scaleY, alpha)
                animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        // Removed only after the animation ends; until then the splash stays on
                        // top of the content.
                        splashScreenView.remove()
                    }
                })
                animatorSet.start()
            } else {
                splashScreenView.remove()
            }
        }

        setContent {
            AkiThemeWrapper()
        }
    }
}
