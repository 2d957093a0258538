/*
 * Holds the single activity and the top-level composables. MainActivity installs the splash screen
 * and its exit animation, enables edge-to-edge drawing, starts the Cast context and hosts the
 * Compose content. It also asks the view model for a cloud sync on each resume. AkiMainScreen and
 * ScaffoldContent navigate purely by reading view model fields such as currentScreen,
 * selectedProvider and the showing* details. Callbacks move between screens by setting those
 * fields. ChannelCard and ProviderConnectionNoticeDialog are reusable pieces used for channel
 * lists and playback errors.
 */
package com.norronix.app

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.ConnectionStatusModal
import com.norronix.app.ui.components.ModernFloatingTabBar
import com.norronix.app.ui.screens.AddProviderSheet
import com.norronix.app.ui.screens.AkiMobileAccountView
import com.norronix.app.ui.screens.AkiMobileFavoritesView
import com.norronix.app.ui.screens.AkiMobileHomeLandingView
import com.norronix.app.ui.screens.AkiMobileLivePlayer
import com.norronix.app.ui.screens.AkiMobileLiveTVView
import com.norronix.app.ui.screens.AkiMobileMovieDetailsView
import com.norronix.app.ui.screens.AkiMobileMoviesView
import com.norronix.app.ui.screens.AkiMobilePaywallView
import com.norronix.app.ui.screens.AkiMobileProviderInsightsView
import com.norronix.app.ui.screens.AkiMobileSearchView
import com.norronix.app.ui.screens.AkiMobileSeriesDetailsView
import com.norronix.app.ui.screens.AkiMobileSeriesView
import com.norronix.app.ui.screens.AkiMobileSettingsView
import com.norronix.app.ui.screens.AkiMobileStartupView
import com.norronix.app.ui.screens.AkiMobileVODPlayer
import com.norronix.app.ui.screens.ProviderDetailsView
import com.norronix.app.ui.screens.SourceManagementView

class MainActivity : ComponentActivity() {

    override fun onResume() {
        super.onResume()
        // ViewModelProvider(this) returns the activity-scoped AkiViewModel, creating it on the
        // first resume. This is the same instance that viewModel() hands to composables hosted
        // directly by this activity, so the sync runs on the shared state each time the app
        // returns to the foreground.
        androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java].triggerCloudSync()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen must run before super.onCreate so the splash theme is swapped
        // correctly.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)

        // The content draws behind the system bars. ScaffoldContent matches this by passing zero
        // contentWindowInsets.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        // Getting the shared instance initialises Cast. Any failure is only logged, and the rest
        // of onCreate continues without Cast.
        try {
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            android.util.Log.e("AkiCast", "CastContext init failed", e)
        }

        splashScreen.setOnExitAnimationListener { splashScreenView ->
            var iconView: View? = null
            // Reading iconView is guarded, so any exception leaves it null and the splash is
            // removed at once.
            try {
                iconView = splashScreenView.iconView
            } catch (_: Exception) {}

            if (iconView != null) {
                // Over 500 ms with acceleration, the icon grows from 1x to 5x while the whole
                // splash view fades from opaque to transparent.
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
                val alpha = ObjectAnimator.ofFloat(splashScreenView.view, View.ALPHA, 1.0f, 0.0f)

                val animatorSet = android.animation.AnimatorSet()
                animatorSet.interpolator = android.view.animation.AccelerateInterpolator()
                animatorSet.duration = 500L
                animatorSet.playTogether(scaleX, scaleY, alpha)
                animatorSet.addListener(object : android.animation.AnimatorListenerAdapter() {
                    // remove() is called only when the animation ends. Without it the faded splash
                    // view would stay attached above the content.
                    override fun onAnimationEnd(animation: android.animation.Animator) {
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

@Composable
fun AkiMainScreen(model: AkiViewModel = viewModel()) {
    model.playbackConnectionNotice?.let { notice ->
        ProviderConnectionNoticeDialog(
            notice = notice,
            blocked = model.playbackConnectionBlocked,
            onRetry = {
                model.playbackConnectionNotice = null
                model.playerSession.retry()
            },
            onClose = { model.playbackConnectionNotice = null }
        )
    }
    // Providers and favourite IDs come from flows collected as Compose state, so changes to them
    // recompose this screen.
    val providers by model.providers.collectAsState()
    val favoriteChannels by model.favoriteChannelIDs.collectAsState()
    val selectedMovie = model.showingMovieDetails
    val selectedSeries = model.showingSeriesDetails

    // Hide tab bar on player screens in Scaffold level
    val isPlayerScreen = model.currentScreen == AkiScreen.VODPlayer || model.currentScreen == AkiScreen.LivePlayer

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // This is the order of precedence: the startup view until startup completes, then player
        // screens, then movie details, series details, provider insights, and finally the tabbed
        // scaffold. For example, if showingMovieDetails is set while currentScreen is LivePlayer,
        // the player stays visible.
        if (!model.isStartupComplete) {
            AkiMobileStartupView(model.startupProgress)
        } else {
            // Main content (Scaffold with bottom tab bar)
            if (isPlayerScreen) {
                // Full-screen player — Scaffold without bottom bar
                ScaffoldContent(model, providers)
            } else if (selectedMovie != null) {
                AkiMobileMovieDetailsView(
                    movie = selectedMovie,
                    model = model,
                    onClose = { model.showingMovieDetails = null }
                )
            } else if (selectedSeries != null) {
                AkiMobileSeriesDetailsView(
                    series = selectedSeries,
                    model = model,
                    onClose = { model.showingSeriesDetails = null }
                )
            } else if (model.showingProviderInsights != null) {
                AkiMobileProviderInsightsView(model.showingProviderInsights!!, onBack = { model.showingProviderInsights = null })
            } else {
                ScaffoldContent(model, providers)
            }

            // Add Provider Dialog overlays
            if (model.showAddProviderSheet) {
                AddProviderSheet(
                    onDismiss = { model.showAddProviderSheet = false },
                    onAdd = { name, kind, url, user, pass ->
                        model.addProvider(name, kind, url, user, pass)
                        model.showAddProviderSheet = false
                    }
                )
            }
        }
    }
}

@Composable
fun ScaffoldContent(viewModel: AkiViewModel, providers: List<ProviderEntity>) {
    Scaffold(
        bottomBar = {
            if (viewModel.currentScreen != AkiScreen.Sources &&
                viewModel.currentScreen != AkiScreen.LivePlayer &&
                viewModel.currentScreen != AkiScreen.VODPlayer &&
                viewModel.selectedProvider == null
            ) {
                ModernFloatingTabBar(
                    selectedTab = viewModel.currentScreen,
                    onTabSelected = { screen ->
                        viewModel.currentScreen = screen
                    }
                )
            }
        },
        containerColor = Color.Black,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { innerPadding ->
        // Sources and player screens ignore the scaffold padding
        val isSpecialView = viewModel.currentScreen == AkiScreen.Sources ||
                viewModel.currentScreen == AkiScreen.LivePlayer ||
                viewModel.currentScreen == AkiScreen.VODPlayer

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(if (isSpecialView) PaddingValues(0.dp) else innerPadding)
                .background(Color.Black),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Enum values without a branch here fall into else and show nothing.
            when (viewModel.currentScreen) {
                AkiScreen.Landing -> AkiMobileHomeLandingView(viewModel)
                AkiScreen.Live -> AkiMobileLiveTVView(viewModel)
                AkiScreen.Movies -> AkiMobileMoviesView(viewModel)
                AkiScreen.Series -> AkiMobileSeriesView(viewModel)
                AkiScreen.Search -> AkiMobileSearchView(viewModel)
                AkiScreen.Favorites -> AkiMobileFavoritesView(viewModel)
                AkiScreen.Account -> AkiMobileAccountView(viewModel)
                // Closing the VOD player clears the selection and the session source and always
                // returns to Movies, whichever screen playback started from.
                AkiScreen.VODPlayer -> AkiMobileVODPlayer(viewModel, onClose = { viewModel.selectedVOD = null; viewModel.playerSessionSource = null; viewModel.currentScreen = AkiScreen.Movies })
                // Leaving the live player does the same for the channel and always lands on Live.
                AkiScreen.LivePlayer -> AkiMobileLivePlayer(viewModel, onBack = { viewModel.selectedChannel = null; viewModel.playerSessionSource = null; viewModel.currentScreen = AkiScreen.Live })
                AkiScreen.Settings -> AkiMobileSettingsView(viewModel)
                AkiScreen.Sources -> {
                    val selectedProvider = viewModel.selectedProvider
                    // Within Sources, a selected provider opens its details view. Going back only
                    // clears the selection, which shows the provider list again.
                    if (selectedProvider != null) {
                        ProviderDetailsView(viewModel, selectedProvider, onBack = { viewModel.selectedProvider = null })
                    } else {
                        SourceManagementView(
                            model = viewModel,
                            onBack = { viewModel.currentScreen = AkiScreen.Landing },
                            onSelect = { provider ->
                                val first = viewModel.providers.value.firstOrNull()
                                if (viewModel.providers.value.size > 1 && first?.id == provider.id) {
                                    viewModel.showingProviderInsights = provider
                                } else {
                                    viewModel.selectedProvider = provider
                                }
                            }
                        )
                    }
                }
                else -> {}
            }
        }

        // Paywall Overlay inside content
        if (viewModel.showPaywall) {
            // The paywall is emitted after the column, so it draws over the current screen until
            // onClose clears showPaywall.
            AkiMobilePaywallView(viewModel, onClose = { viewModel.showPaywall = false })
        }

        // Connection Modal Overlay
        if (viewModel.showConnectionModal) {
            // Only onDismiss also clears connectionAlerts; the navigation callbacks hide the modal
            // and switch screens. The "don't show again" choice is kept by the view model.
            ConnectionStatusModal(
                alerts = viewModel.connectionAlerts,
                setupState = viewModel.setupState,
                isStartup = viewModel.isStartupConnectionCheck,
                onDismiss = {
                    viewModel.showConnectionModal = false
                    viewModel.connectionAlerts = emptyList()
                },
                onRetry = { viewModel.retryValidation() },
                onOpenSources = { viewModel.showConnectionModal = false; viewModel.currentScreen = AkiScreen.Sources },
                onOpenProvider = { providerID ->
                    viewModel.showConnectionModal = false
                    viewModel.selectedProvider = viewModel.providers.value.firstOrNull { it.id == providerID }
                    viewModel.currentScreen = AkiScreen.Sources
                },
                onNavigateHome = { viewModel.showConnectionModal = false; viewModel.currentScreen = AkiScreen.Landing },
                onDisableStartupModal = { disabled -> viewModel.startupConnectionModalDisabled = disabled }
            )
        }
    }
}

@Composable
fun ProviderConnectionNoticeDialog(
    notice: String,
    blocked: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = if (blocked) onRetry else onClose) {
                Text(if (blocked) "Probar de nuevo" else "Entendido", color = AkiColors.AccentBlue)
            }
        },
        dismissButton = {
            TextButton(onClick = onClose) { Text("Cerrar") }
        },
        title = { Text("No se pudo conectar") },
        text = { Text(notice) }
    )
}

@Composable
fun ChannelCard(channel: Channel, isFavorite: Boolean, onToggleFavorite: () -> Unit, isSelected: Boolean, onClick: () -> Unit) {
    AkiTVFocusWrapper(
        onClick = onClick,
        focusColor = if (isSelected) Color(0xFFFF9800) else AkiColors.AccentBlue,
        modifier = Modifier.padding(8.dp).height(110.dp).fillMaxWidth()
    ) { _ ->
        Card(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF1C1C1E))
        ) {
            Row(
                modifier = Modifier.fillMaxSize().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The weight lets the name take the remaining width, keeping the favourite button
                // at the end of the row. Its icon is filled when the channel is a favourite and
                // outlined otherwise.
                Text(channel.name, color = Color.White, modifier = Modifier.weight(1f))
                IconButton(onClick = onToggleFavorite) {
                    Icon(
                        imageVector = if (isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                        contentDescription = null,
                        tint = Color.White
                    )
                }
            }
        }
    }
}
