/*
 * Hosts the whole Compose UI in one activity: it restores identity state, sets up notifications,
 * and then builds a themed, right-to-left, font-scale-limited surface around a shared
 * ChatViewModel. On launch it checks for an app update and fetches the theme and home layout from
 * MojApi. The theme is fetched again after every resume. The screen to show is held in
 * screenState, first taken from the saved "genesis_step" preference, and each onboarding callback
 * writes the next step before switching screens. Lifecycle callbacks (onNewIntent, onStop and an
 * ON_RESUME observer) feed the lock, open-chat and refresh state that the composition reads.
 */
package com.ixmevan.moj

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Typography
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.fragment.app.FragmentActivity
import com.ixmevan.moj.data.MojApi
import com.ixmevan.moj.data.checkAppUpdate
import com.ixmevan.moj.data.getHomeLayout
import com.ixmevan.moj.data.getTheme
import com.ixmevan.moj.ui.MojIdentity
import com.ixmevan.moj.ui.MojSemantic

class MainActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()
        
        try {
            // All three setup calls share one try, so an exception in restore skips the channel
            // and scheduling calls; the stack trace is printed and setContent still runs.
            MojIdentity.restore(this)
            Notifications.ensureChannel(this)
            Notifications.schedule(this)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        setContent {
            // Apply the app typeface to every text style of the current theme
            val baseTypography = MaterialTheme.typography
            // MaterialTheme.typography is read here before any MaterialTheme wraps the content, so
            // baseTypography holds the Material defaults; copy keeps each style's size, weight and
            // spacing and replaces only fontFamily.
            val customTypography = Typography(
                displayLarge = baseTypography.displayLarge.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                displayMedium = baseTypography.displayMedium.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                displaySmall = baseTypography.displaySmall.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                headlineLarge = baseTypography.headlineLarge.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                headlineMedium = baseTypography.headlineMedium.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                headlineSmall = baseTypography.headlineSmall.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                titleLarge = baseTypography.titleLarge.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                titleMedium = baseTypography.titleMedium.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                titleSmall = baseTypography.titleSmall.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                bodyLarge = baseTypography.bodyLarge.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                bodyMedium = baseTypography.bodyMedium.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                bodySmall = baseTypography.bodySmall.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                labelLarge = baseTypography.labelLarge.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                labelMedium = baseTypography.labelMedium.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface),
                labelSmall = baseTypography.labelSmall.copy(fontFamily = com.ixmevan.moj.ui.MojColors.typeface)
            )

            // Both branches pass the same MojSemantic colours, so choosing light or dark only
            // changes which Material defaults fill the scheme slots not listed here.
            val mojScheme = if (MojSemantic.isLight) androidx.compose.material3.lightColorScheme(
                primary = MojSemantic.Accent,
                onPrimary = MojSemantic.OnAccent,
                background = MojSemantic.Surface,
                onBackground = MojSemantic.TextPrimary,
                surface = MojSemantic.SurfaceRaised,
                onSurface = MojSemantic.TextPrimary,
                surfaceVariant = MojSemantic.SurfaceHigh,
                onSurfaceVariant = MojSemantic.TextSecondary,
                error = MojSemantic.Danger,
                outline = MojSemantic.Outline
            ) else androidx.compose.material3.darkColorScheme(
                primary = MojSemantic.Accent,
                onPrimary = MojSemantic.OnAccent,
                background = MojSemantic.Surface,
                onBackground = MojSemantic.TextPrimary,
                surface = MojSemantic.SurfaceRaised,
                onSurface = MojSemantic.TextPrimary,
                surfaceVariant = MojSemantic.SurfaceHigh,
                onSurfaceVariant = MojSemantic.TextSecondary,
                error = MojSemantic.Danger,
                outline = MojSemantic.Outline
            )

            MaterialTheme(
                colorScheme = mojScheme,
                typography = customTypography
            ) {
                val base = LocalDensity.current
                // Keyed on the incoming Density, so a change to the system font scale rebuilds it;
                // screen density passes through unchanged.
                val clampedDensity = remember(base) {
                    // The user's font scale is limited to 0.9–1.15. For example, a system scale of
                    // 1.3 becomes 1.15, 0.85 becomes 0.9, and 1.0 stays 1.0, so larger text
                    // settings enlarge text only up to that cap.
                    val cap = base.fontScale.coerceIn(0.9f, 1.15f)
                    androidx.compose.ui.unit.Density(density = base.density, fontScale = cap)
                }
                // Layout is forced right-to-left whatever the device locale is, and every
                // descendant measures text with the clamped density.
                CompositionLocalProvider(
                    LocalLayoutDirection provides LayoutDirection.Rtl,
                    LocalDensity provides clampedDensity
                ) {
                    Surface(
                        modifier = Modifier.fillMaxSize(),
                        color = MaterialTheme.colorScheme.background
                    ) {
                    // The ViewModel is scoped to the composition's store owner, which here is the
                    // activity, so it survives configuration changes; composing without an owner
                    // fails at once with IllegalStateException.
                    val vmOwner = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current ?: throw IllegalStateException("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")
                    // The owner's default creation extras are passed when it has them, and empty
                    // extras otherwise.
                    val extras = if (vmOwner is androidx.lifecycle.HasDefaultViewModelProviderFactory) vmOwner.defaultViewModelCreationExtras else androidx.lifecycle.viewmodel.CreationExtras.Empty
                    val chatViewModel = androidx.lifecycle.viewmodel.compose.viewModel<com.ixmevan.moj.data.ChatViewModel>(viewModelStoreOwner = vmOwner, extras = extras)
                    val ui by chatViewModel.uiState.collectAsState()

                    // Permissions
                    val context = LocalContext.current
                    // ── Notifications ──
                    val notifPermLauncher = androidx.activity.compose.rememberLauncherForActivityResult(
                        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
                    ) { }
                    // ── App updates: check on launch ──
                    val updateState = remember {
                        // A non-null value shows UpdateDialog further down; dismissing the dialog
                        // sets it back to null.
                        mutableStateOf<com.ixmevan.moj.data.AppUpdateInfo?>(null)
                    }
                    // Runs once per composition entry. The last-open time is written before the
                    // try, so it is recorded even when the update check fails.
                    LaunchedEffect(Unit) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU && !Notifications.canPost(context)) {
                            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                        // Record the last open time
                        context.getSharedPreferences("moj_prefs", android.content.Context.MODE_PRIVATE)
                            .edit().putLong("last_open_ms", System.currentTimeMillis()).apply()
                        try {
                            val pm = context.packageManager
                            val pInfo = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                                // From API 33 the flags overload is used; older releases take the
                                // int-flag overload, which is deprecated there.
                                pm.getPackageInfo(context.packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
                            } else { @Suppress("DEPRECATION") pm.getPackageInfo(context.packageName, 0) }
                            // The long version code is narrowed to Int before being sent to
                            // checkAppUpdate.
                            val vc = androidx.core.content.pm.PackageInfoCompat.getLongVersionCode(pInfo).toInt()
                            val info = MojApi.checkAppUpdate(vc)
                            // A null result or hasUpdate == false leaves updateState null, so
                            // neither the dialog nor the notification appears.
                            if (info != null && info.hasUpdate) {
                                updateState.value = info
                                Notifications.showBroadcastNotification(
                                    context, info.latestVersionCode,
                                    title = "نسخه جدید موج آماده است (نسخه ${info.latestVersionName})",
                                    body = info.changelog.ifBlank { "بهبود سیستم" },
                                    deepLink = com.ixmevan.moj.update.UpdateChannel.notificationUrl(info),
                                    tag = "update"
                                )
                            }
                        } catch (e: Exception) {
                            // Any failure in the package lookup, the network check or posting the
                            // notification is printed and otherwise ignored.
                            e.printStackTrace()
                        }
                    }

                    // Counter that the ON_RESUME observer increments; it serves only as the key of
                    // the theme effect below, so each resume restarts that effect.
                    val resumeTrigger = remember { mutableStateOf(0) }
                    // Taken from the launching intent on first composition. HOME reads it to open
                    // the chat, and the callback passed to HomeWithFloatingChat resets it to
                    // false.
                    val pendingOpenChat = remember { mutableStateOf(intent?.getBooleanExtra("open_chat", false) ?: false) }
                    // App lock: overlay while locked, re-checked on resume.
                    val locked = remember { mutableStateOf(com.ixmevan.moj.security.AppLockManager.isAppLocked(context)) }
                    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
                    // The observer is registered while this composition is attached and removed in
                    // onDispose, so a new lifecycle owner gets a fresh observer and the old one
                    // stops firing.
                    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
                        val observer = androidx.lifecycle.LifecycleEventObserver { _, event ->
                            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                                // Incrementing the key cancels the theme effect and starts it
                                // again.
                                resumeTrigger.value += 1
                                chatViewModel.loadNotifications()
                                chatViewModel.loadState()
                                // Re-evaluate lock on return
                                if (com.ixmevan.moj.security.AppLockManager.isAppLocked(this@MainActivity)) {
                                    locked.value = true
                                }
                                // Open the chat if the current intent asks for it
                                if (intent?.getBooleanExtra("open_chat", false) == true) {
                                    pendingOpenChat.value = true
                                    // Clear the flag
                                    intent?.removeExtra("open_chat")
                                }
                            }
                        }
                        lifecycleOwner.lifecycle.addObserver(observer)
                        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
                    }
                    // A cached theme is used before the network, then the server's replaces it. If both
                    // give null, the current theme stays as it is.
                    LaunchedEffect(resumeTrigger.value) {
                        // The cached theme is applied first so the screen does not wait on the
                        // network; if getTheme succeeds, its theme is applied on top.
                        MojApi.cachedTheme()?.let { com.ixmevan.moj.ui.ThemePresets.applyFromBackendJson(it, this@MainActivity) }
                        val t = MojApi.getTheme()
                        if (t != null) com.ixmevan.moj.ui.ThemePresets.applyFromBackendJson(t, this@MainActivity)
                    }
                    // Fetch the home layout once and apply the enabled tabs and hidden modules.
                    LaunchedEffect(Unit) {
                        val layout = MojApi.getHomeLayout()
                        if (layout != null) {
                            // Missing key falls back to "home,inbox,me". Entries are trimmed and
                            // blanks dropped, and "home" is always included. For example, "inbox,
                            // ,me" gives {inbox, me, home}, and an empty string gives {home}.
                            val tabs = layout.optString("tabs", "home,inbox,me")
                                .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                            com.ixmevan.moj.ui.MojTabs.setEnabled(if (tabs.isEmpty()) setOf("home") else tabs + "home")
                            // A missing key or an empty string gives an empty set.
                            val hidden = layout.optString("hidden_modules", "")
                                .split(",").map { it.trim() }.filter { it.isNotEmpty() }.toSet()
                            com.ixmevan.moj.ui.HomeRegistry.setHidden(hidden)
                        }
                    }

                    // --- App Navigation & Global State Recovery ---
                    // 1. Initial State derivation
                    val prefs = context.getSharedPreferences("moj_prefs", android.content.Context.MODE_PRIVATE)
                    // Steps saved in this file are DESC, IDENTITY, AWAKENING and COMPLETED; ENTRY
                    // and WELCOME are never written.
                    val saved = prefs.getString("genesis_step", null)
                    // This is recomputed on every recomposition, but only its first value seeds
                    // screenState. Later onboarding changes reach the screen only through the
                    // isOnboarded effect below. Example: the process dies on the identity cards
                    // with "IDENTITY" saved, and the next launch opens at IDENTITY; a null or
                    // unknown step starts at SPLASH.
                    val initialScreen = if (MojIdentity.journeyDone || saved == "COMPLETED" || ui.companion.isOnboarded) {
                        MojScreen.HOME
                    } else {
                        when (saved) {
                            "DESC" -> MojScreen.DESC
                            "IDENTITY" -> MojScreen.IDENTITY
                            "AWAKENING" -> MojScreen.AWAKENING
                            else -> MojScreen.SPLASH
                        }
                    }

                    val screenState = remember { mutableStateOf(initialScreen) }
                    // Always null here, so HOME gets no preset tab from this activity.
                    val entryTab = remember { mutableStateOf<Int?>(null) }

                    // ── Ask for notification permission once the app is reachable ──
                    // This is keyed on the screen, so the permission is asked again on reaching
                    // HOME if onboarding came first. It is skipped below API 33, where no runtime
                    // permission exists.
                    LaunchedEffect(screenState.value) {
                        // Can fire alongside the launch request above when the app starts directly
                        // on HOME.
                        if (screenState.value == MojScreen.HOME && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU
                            && !Notifications.canPost(context)) {
                            notifPermLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }

                    // 2. Handle WELCOME
                    // Only flip WELCOME→HOME once the companion is onboarded. A login on WELCOME has
                    // already moved on to DESC when the logged-in state arrives, so DESC flips too.
                    LaunchedEffect(ui.companion.isOnboarded) {
                        // When the onboarded flag turns true on any other screen (IDENTITY,
                        // AWAKENING), nothing happens here; those screens finish through their own
                        // callbacks.
                        if (ui.companion.isOnboarded && (screenState.value == MojScreen.WELCOME || screenState.value == MojScreen.DESC)) {
                            prefs.edit().putString("genesis_step", "COMPLETED").apply()
                            screenState.value = MojScreen.HOME
                        }
                    }

                    // Each callback writes the next genesis_step before switching screens, so
                    // after process death the app resumes at the saved step. Flow: SPLASH → ENTRY
                    // → DESC → IDENTITY → AWAKENING → HOME. ENTRY can also go straight to HOME
                    // after a login, or to WELCOME for an existing login, from which DESC starts
                    // the journey.
                    androidx.compose.animation.AnimatedContent(
                        targetState = screenState.value,
                        transitionSpec = { androidx.compose.animation.fadeIn() togetherWith androidx.compose.animation.fadeOut() },
                        label = "main_screen_transition"
                    ) { current ->
                        when (current) {
                            MojScreen.SPLASH -> com.ixmevan.moj.ui.SplashScreen(
                                onReady = { screenState.value = MojScreen.ENTRY }
                            )
                            MojScreen.ENTRY -> com.ixmevan.moj.ui.EntryScreen(
                                viewModel = chatViewModel,
                                onEnter = {
                                    prefs.edit().putString("genesis_step", "DESC").putBoolean("seen_intro", true).apply()
                                    screenState.value = MojScreen.DESC
                                },
                                onLoginSuccess = {
                                    prefs.edit().putString("genesis_step", "COMPLETED").putBoolean("seen_intro", true).apply()
                                    screenState.value = MojScreen.HOME
                                },
                                onExistingLogin = { screenState.value = MojScreen.WELCOME }
                            )
                            MojScreen.DESC -> com.ixmevan.moj.ui.DescriptionScreen(
                                onNext = {
                                    prefs.edit().putString("genesis_step", "IDENTITY").apply()
                                    screenState.value = MojScreen.IDENTITY
                                }
                            )
                            MojScreen.IDENTITY -> com.ixmevan.moj.ui.IdentityCards(
                                onComplete = {
                                    prefs.edit().putString("genesis_step", "AWAKENING").apply()
                                    screenState.value = MojScreen.AWAKENING
                                }
                            )
                            MojScreen.AWAKENING -> {
                                // When the companion name is blank, the fixed fallback name is
                                // passed to displayCompanion.
                                val companionName = MojIdentity.displayCompanion(ui.companion.name.ifBlank { "همدم" })
                                com.ixmevan.moj.ui.AwakeningScreen(
                                    viewModel = chatViewModel,
                                    fallbackCompanionName = companionName,
                                    onDone = {
                                        prefs.edit().putString("genesis_step", "COMPLETED").putBoolean("seen_intro", true).apply()
                                        pendingOpenChat.value = true
                                        chatViewModel.greetOnArrival()
                                        screenState.value = MojScreen.HOME
                                    }
                                )
                            }
                            MojScreen.WELCOME -> com.ixmevan.moj.ui.WelcomeScreen(
                                viewModel = chatViewModel,
                                onStartGenesis = {
                                    prefs.edit().putString("genesis_step", "DESC").apply()
                                    screenState.value = MojScreen.DESC
                                }
                            )
                            MojScreen.HOME -> {
                                com.ixmevan.moj.ui.HomeWithFloatingChat(chatViewModel, entryTab.value, pendingOpenChat.value) { pendingOpenChat.value = false }
                            }
                        }
                    }

                    // App-update dialog, shown once a new version is detected.
                    val pendingUpdate = updateState.value
                    if (pendingUpdate != null) {
                        // Drawn after AnimatedContent, so it sits above whichever screen is
                        // showing.
                        com.ixmevan.moj.ui.UpdateDialog(pendingUpdate, onDismiss = { updateState.value = null })
                    }

                    // App-lock gate — overlays everything until unlocked.
                    if (locked.value && (screenState.value == MojScreen.HOME || MojIdentity.journeyDone)) {
                        val lockName = MojIdentity.displayCompanion(ui.companion.name.ifBlank { "همدم" })
                        com.ixmevan.moj.ui.AppLockOverlay(companionName = lockName, onUnlock = { locked.value = false })
                    }
                    }
                }
            }
        }
    }
    override fun onNewIntent(intent: android.content.Intent) {
        super.onNewIntent(intent)
        // Replacing the activity intent lets the ON_RESUME observer read the new open_chat extra;
        // without this, the intent from the original launch would still be returned.
        setIntent(intent)
    }

    override fun onStop() {
        super.onStop()
        // App lock: record the moment it left the screen; schedule a quick check.
        try {
            // Both calls share one try, so if onAppBackgrounded throws, the quick check is not
            // scheduled; the exception is printed and onStop completes.
            com.ixmevan.moj.security.AppLockManager.onAppBackgrounded(this)
            Notifications.scheduleQuickCheck(this, 10L)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
