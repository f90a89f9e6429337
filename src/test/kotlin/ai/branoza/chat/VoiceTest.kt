package ai.branoza.chat

import ai.branoza.chat.data.api.VoiceMessage
import ai.branoza.chat.data.api.VoiceProtocol
import ai.branoza.chat.data.api.VoiceProtocolException
import ai.branoza.chat.data.api.VoiceReadiness
import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowPausedSystemClock
import org.robolectric.shadows.ShadowSystemClock

/**
 * Dictation into the composer (J40) on MainActivity against the stand-in server, whose recogniser
 * transcribes how much audio arrived and how loud it was; the microphone hears one second of a
 * 440 Hz tone at half of full scale (-9.0 dBFS RMS).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [VoiceTest.SleepingSystemClock::class])
class VoiceTest {
    @get:Rule(order = 0) val standIn = StandInRule()
    @get:Rule(order = 1) val app: AppRule = createAndroidComposeRule<MainActivity>()

    @Before
    fun microphoneAndReadiness() {
        // One recording per test: the source is asked for every read.
        ShadowAudioRecord.setSource(Microphone(tone()))
        // VoiceReadiness caches its answer for the process, which outlives a test in the sandbox.
        VoiceReadiness::class.java.getDeclaredField("base").apply { isAccessible = true }.set(null, null)
    }

    @Test
    fun dictationShowsTheLiveTranscriptAndStopPutsTheTextIntoTheComposer() {
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Сообщение").performTextInput("Привет")
        app.awaitDescription("Голосовой ввод").performClick()
        // The permission dialog: the person allows the microphone.
        val request = shadowOf(app.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        grantMicrophone()
        app.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))

        app.awaitDescription("Идёт запись")
        app.awaitText("Привет 1.00 s of audio (32000 bytes), loudness -9.0 dBFS", substring = true)
        app.onNodeWithContentDescription("Завершить запись").performClick()
        awaitComposerText("Привет 1.00 s of audio (32000 bytes), loudness -9.0 dBFS")
    }

    @Test
    fun cancelRestoresTheDraftFromBeforeDictation() {
        grantMicrophone()
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Сообщение").performTextInput("Черновик")
        app.awaitDescription("Голосовой ввод").performClick()
        app.awaitText("Черновик 1.00 s of audio", substring = true)
        app.onNodeWithContentDescription("Отменить голосовой ввод").performClick()
        awaitComposerText("Черновик")
    }

    @Test
    fun theMicIsHiddenWhileVoiceIsNotReady() {
        standIn.server.voiceReady = false
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Сообщение")
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Голосовой ввод")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun anErrorFrameFromTheServerShowsTheVoiceErrorAndHidesTheMic() {
        grantMicrophone()
        app.logIn("anna@branoza.test", "anna-stand-in-1")
        app.awaitDescription("Голосовой ввод")
        // The recogniser goes down after readiness said yes: the start frame is answered "warming".
        app.waitUntil(20_000) { readinessAnswer() == true }
        standIn.server.voiceReady = false
        app.onNodeWithContentDescription("Голосовой ввод").performClick()
        app.awaitText("Сервер распознавания недоступен.")
        app.waitUntil(20_000) { app.onAllNodes(hasContentDescription("Голосовой ввод")).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun protocolParsesEachFrameType() {
        assertEquals(VoiceMessage.Loading, VoiceProtocol.parse("""{"type":"loading"}"""))
        assertEquals(VoiceMessage.Ready(60, 120.0), VoiceProtocol.parse("""{"type":"ready","max_duration_seconds":60.0}"""))
        assertEquals(VoiceMessage.Ready(60, 2.5), VoiceProtocol.parse("""{"type":"ready","max_duration_seconds":60,"final_timeout_seconds":2.5}"""))
        assertEquals(VoiceMessage.Transcript("a b", "c", 0), VoiceProtocol.parse("""{"type":"transcript","committed":"a b","partial":"c","revision":0}"""))
        assertEquals(
            VoiceMessage.Complete("Text.", "text"),
            VoiceProtocol.parse("""{"type":"complete","text":"Text.","raw_text":"text","edits":[],"metrics":{}}"""),
        )
        assertEquals(VoiceMessage.Error("busy", "Busy"), VoiceProtocol.parse("""{"type":"error","code":"busy","message":"Busy"}"""))
    }

    @Test
    fun protocolRejectsMalformedFrames() {
        listOf(
            null,
            "not json",
            """{"kind":"loading"}""",
            """{"type":"hello"}""",
            """{"type":"ready"}""",
            """{"type":"ready","max_duration_seconds":1.5}""",
            """{"type":"ready","max_duration_seconds":60,"final_timeout_seconds":601}""",
            """{"type":"ready","max_duration_seconds":60,"final_timeout_seconds":null}""",
            """{"type":"transcript","committed":"a","partial":"b","revision":-1}""",
            """{"type":"transcript","committed":1,"partial":"b","revision":0}""",
            """{"type":"complete","text":"a","raw_text":"a","edits":[]}""",
            """{"type":"error","code":"busy"}""",
            """{"type":"loading","pad":"${"x".repeat(VoiceProtocol.MAX_FRAME_CHARS)}"}""",
        ).forEach { frame ->
            assertThrows(frame, VoiceProtocolException::class.java) { VoiceProtocol.parse(frame) }
        }
    }

    private fun grantMicrophone() =
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.RECORD_AUDIO)

    private fun awaitComposerText(text: String) =
        app.waitUntil(20_000) {
            app.onAllNodes(hasContentDescription("Сообщение") and hasText(text)).fetchSemanticsNodes().isNotEmpty()
        }

    private fun readinessAnswer(): Boolean? =
        VoiceReadiness::class.java.getDeclaredField("ready").apply { isAccessible = true }.get(null) as Boolean?

    /** 16 kHz mono 16-bit little-endian PCM: one second of 440 Hz at amplitude 16384. */
    private fun tone(): ByteArray {
        val pcm = ByteArray(32_000)
        for (n in 0 until 16_000) {
            val sample = Math.round(16_384 * Math.sin(2 * Math.PI * 440 * n / 16_000)).toInt()
            pcm[2 * n] = sample.toByte()
            pcm[2 * n + 1] = (sample shr 8).toByte()
        }
        return pcm
    }

    /**
     * Robolectric's SystemClock.sleep moves its clock ahead without waiting, so the voice sender's
     * 10 ms polls would spin and race the clock past the app's connect and stop deadlines. Off
     * the main thread it sleeps as on a device.
     */
    @Implements(value = SystemClock::class, isInAndroidSdk = false)
    class SleepingSystemClock : ShadowPausedSystemClock() {
        companion object {
            // Hides the superclass's static sleep, which is what Robolectric looks up.
            @Suppress("ACCIDENTAL_OVERRIDE")
            @JvmStatic
            @Implementation
            fun sleep(millis: Long) {
                if (Looper.myLooper() == Looper.getMainLooper()) ShadowSystemClock.advanceBy(Duration.ofMillis(millis)) else Thread.sleep(millis)
            }
        }
    }

    /** A microphone that hears [pcm] in real time, 20 ms per read, and then nothing more. */
    private class Microphone(private val pcm: ByteArray) : ShadowAudioRecord.AudioRecordSource {
        private var position = 0
        private var nextReadAt = 0L

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            // The device's pace: a read returns when its 20 ms of sound have been heard.
            val now = System.nanoTime()
            if (nextReadAt > now) Thread.sleep((nextReadAt - now) / 1_000_000)
            nextReadAt = maxOf(now, nextReadAt) + 20_000_000
            val count = minOf(sizeInBytes, 640, pcm.size - position)
            pcm.copyInto(audioData, offsetInBytes, position, position + count)
            position += count
            return count
        }
    }
}
