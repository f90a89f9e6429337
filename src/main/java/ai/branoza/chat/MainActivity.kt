package ai.branoza.chat

import ai.branoza.chat.ui.BranozaTheme
import ai.branoza.chat.ui.ThemePreference
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.core.view.WindowCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onResume() {
        super.onResume()
        AppForeground.onResume()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            val systemDark = isSystemInDarkTheme()
            // Read from storage once, then kept across recompositions by remember. applyMode
            // changes it only through setMode.
            var mode by remember { mutableStateOf(ThemePreference.mode(applicationContext)) }
            val darkTheme = ThemePreference.resolve(mode, systemDark)

            // A theme flip recomposes the whole themed subtree in a single
            // frame. Capture that frame as a bitmap before the flip, then fade
            // it back out over the already-flipped theme so the transition is
            // gradual instead of an instant pop.
            val scope = rememberCoroutineScope()
            val snapshotLayer = rememberGraphicsLayer()
            val snapshotBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
            val snapshotAlpha = remember { Animatable(0f) }
            // Tracks the capture+fade job currently covering the screen, so a
            // rapid mode toggle cancels the previous one; only the latest job
            // may clear `snapshotBitmap` when it finishes.
            val activeJob = remember { mutableStateOf<Job?>(null) }

            // Drives the status/navigation bar icon tint and the window
            // background color to match the active theme.
            LaunchedEffect(darkTheme) {
                val controller = WindowCompat.getInsetsController(window, window.decorView)
                controller.isAppearanceLightStatusBars = !darkTheme
                controller.isAppearanceLightNavigationBars = !darkTheme
                // These literals are Long because they exceed Int, so toInt turns them into Int
                // ARGB colors, both fully opaque.
                window.setBackgroundDrawable(ColorDrawable(if (darkTheme) 0xFF0F0F0F.toInt() else 0xFFFFFFFF.toInt()))
            }

            Box(Modifier.fillMaxSize()) {
                // Everything under this BranozaTheme boundary is recorded here
                // so the theme-flip fade below can snapshot the *pre-flip*
                // frame and cross-dissolve it over the re-themed content.
                Box(Modifier.fillMaxSize().drawWithContent {
                    // Every frame of the themed subtree is recorded into snapshotLayer and then
                    // drawn from it, so the layer always holds the last rendered frame. applyMode
                    // reads that frame with toImageBitmap before setMode changes the theme.
                    snapshotLayer.record { this@drawWithContent.drawContent() }
                    drawLayer(snapshotLayer)
                }) {
                    BranozaTheme(darkTheme) {
                        BranozaContent(
                            activity = this@MainActivity,
                            darkTheme = darkTheme,
                            systemDark = systemDark,
                            themeMode = mode,
                            scope = scope,
                            snapshotLayer = snapshotLayer,
                            snapshotAlpha = snapshotAlpha,
                            snapshotBitmap = snapshotBitmap,
                            activeJob = activeJob,
                            onModeChange = { newMode ->
                                applyMode(
                                    activity = this@MainActivity,
                                    systemDark = systemDark,
                                    scope = scope,
                                    currentMode = mode,
                                    setMode = { mode = it },
                                    activeJob = activeJob,
                                    snapshotAlpha = snapshotAlpha,
                                    snapshotLayer = snapshotLayer,
                                    snapshotBitmap = snapshotBitmap,
                                    newMode = newMode,
                                )
                            },
                        )
                    }
                }

                // Fades out the captured pre-flip snapshot while the new theme
                // is already fully applied underneath.
                val bitmap = snapshotBitmap.value
                // The overlay is drawn after the themed Box, so the snapshot sits on top of it.
                // With no bitmap, nothing covers the content.
                if (bitmap != null) {
                    Canvas(Modifier.fillMaxSize()) {
                        // Clamped so drawImage always receives an alpha within 0..1.
                        drawImage(bitmap, alpha = snapshotAlpha.value.coerceIn(0f, 1f))
                    }
                }
            }
        }
    }

    private fun applyMode(
        activity: MainActivity,
        systemDark: Boolean,
        scope: CoroutineScope,
        currentMode: String,
        setMode: (String) -> Unit,
        activeJob: MutableState<Job?>,
        snapshotAlpha: Animatable<Float, AnimationVector1D>,
        snapshotLayer: GraphicsLayer,
        snapshotBitmap: MutableState<ImageBitmap?>,
        newMode: String,
    ) {
        // Choosing the current mode again does nothing, not even a write.
        if (newMode == currentMode) return
        // The new mode is stored even when the rendered theme stays the same, so the next read
        // through ThemePreference.mode returns it.
        ThemePreference.setMode(activity.applicationContext, newMode)

        // Only worth animating if the *resolved* (actually rendered) theme
        // changes, not just the stored mode.
        val resolveOld = ThemePreference.resolve(currentMode, systemDark)
        val resolveNew = ThemePreference.resolve(newMode, systemDark)
        // Neither a fade nor a cancellation happens here, so a fade already running keeps going.
        if (resolveNew == resolveOld) {
            setMode(newMode)
            return
        }

        // Cancel any fade still in flight; its cleanup won't clear the new
        // snapshot.
        activeJob.value?.cancel()
        activeJob.value = scope.launch {
            // Reuse the snapshot still covering the screen, if any; otherwise
            // capture the current frame.
            val source = snapshotBitmap.value
                ?: runCatching { snapshotLayer.toImageBitmap() }.getOrNull()
            snapshotBitmap.value = source
            // Restarting at full opacity also hides any partly faded overlay left by a cancelled
            // job.
            snapshotAlpha.snapTo(if (source != null) 1f else 0f)
            // Flip the theme only after the pre-flip frame is captured.
            setMode(newMode)
            try {
                if (source != null) {
                    // The fade lasts 360 ms. If the job is cancelled partway, the finally block
                    // below still runs.
                    snapshotAlpha.animateTo(
                        0f,
                        animationSpec = tween(
                            durationMillis = 360,
                            easing = FastOutSlowInEasing,
                        ),
                    )
                }
            } finally {
                // Only the job that is still the latest clears the snapshot,
                // so a cancelled predecessor never wipes its successor's.
                if (activeJob.value == coroutineContext[Job]) {
                    snapshotBitmap.value = null
                }
            }
        }
    }
}
