package ai.branoza.chat

import ai.branoza.chat.ui.BranozaApp
import ai.branoza.chat.ui.LoginForm
import ai.branoza.chat.ui.UiChatCoordinator
import ai.branoza.chat.ui.branoza
import ai.branoza.chat.ui.errorMessage
import ai.branoza.chat.ui.submitChallenge
import ai.branoza.chat.ui.submitLogin
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * The app's content under the theme: a splash while the coordinator opens, the login form while
 * no one is signed in, and the workspace of the signed-in account. The theme flip itself (the
 * snapshot layer, its fade and the job running it) belongs to MainActivity; here the mode goes on
 * to the drawer's selector and a quick light/dark toggle to the top bar.
 */
@Composable
fun BranozaContent(
    activity: MainActivity,
    darkTheme: Boolean,
    systemDark: Boolean,
    themeMode: String,
    scope: CoroutineScope,
    snapshotLayer: GraphicsLayer,
    snapshotAlpha: Animatable<Float, AnimationVector1D>,
    snapshotBitmap: MutableState<ImageBitmap?>,
    activeJob: MutableState<Job?>,
    onModeChange: (String) -> Unit,
) {
    val palette = branoza
    // Opening reads the stored session and the database, which can fail (a corrupt session file).
    val opened by produceState<Result<UiChatCoordinator>?>(null, activity) {
        value = try {
            Result.success(UiChatCoordinator.open(activity))
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            Result.failure(cause)
        }
    }
    val result = opened
    if (result == null) {
        Box(Modifier.fillMaxSize().background(palette.background), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = palette.amber)
        }
        return
    }
    val coordinator = result.getOrElse { cause ->
        Box(Modifier.fillMaxSize().background(palette.background), contentAlignment = Alignment.Center) {
            Text(
                "Не удалось запустить приложение: ${errorMessage(cause)}",
                color = palette.danger,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(24.dp),
            )
        }
        return
    }

    // A session restored from storage was never kicked (login kicks in authenticated()), so its
    // queued sends start once per cold start.
    val restored = remember(coordinator) { coordinator.identity.value }
    val kicked = rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(coordinator) {
        if (!kicked.value) {
            kicked.value = true
            restored?.let { coordinator.kick(it.accountId) }
        }
    }

    val email = rememberSaveable { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val challenge = remember { mutableStateOf(false) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    val identity by coordinator.identity.collectAsState()
    val signedIn = identity
    if (signedIn == null) {
        LoginForm(
            email = email.value,
            onEmailChange = { email.value = it },
            password = password.value,
            onPasswordChange = { password.value = it },
            code = code.value,
            onCodeChange = { code.value = it },
            challenge = challenge.value,
            busy = busy.value,
            error = error.value,
            onSubmitCredentials = {
                busy.value = true
                error.value = null
                scope.launch { submitLogin(coordinator, email.value, password.value, challenge, error, busy) }
            },
            onSubmitCode = {
                busy.value = true
                error.value = null
                scope.launch { submitChallenge(coordinator, code.value, error, busy) }
            },
            onBack = {
                // Back from the code step: the password step again, with nothing left of the code.
                challenge.value = false
                code.value = ""
                error.value = null
            },
        )
    } else {
        // The form keeps no password or code once someone is signed in.
        LaunchedEffect(signedIn.accountId) {
            password.value = ""
            code.value = ""
            challenge.value = false
            error.value = null
        }
        key(signedIn.accountId) {
            BranozaApp(
                coordinator = coordinator,
                accountId = signedIn.accountId,
                darkTheme = darkTheme,
                themeMode = themeMode,
                onModeChange = onModeChange,
            )
        }
    }
}
