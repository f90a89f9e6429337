/*
 * Runs one blocking diagram request and maps its reply to a DiagramWire: Ready with the diagram
 * object, Pending on 202, or Failure carrying a DiagramResult. The body is read once, under a size
 * cap, before the status is examined. The cancellation handle from cancelCallWithCoroutine is
 * cancelled on both return and throw.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.api.cancelCallWithCoroutine

import java.io.IOException
import java.util.concurrent.CancellationException

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

internal suspend fun UiChatCoordinator.executeDiagramWire(
    request: Request, client: OkHttpClient
): UiChatCoordinator.DiagramWire {
    val call = client.newCall(request)
    val cancellation = cancelCallWithCoroutine(call)
    try {
        val wire = try {
            call.execute().use { response ->
                val bodyText = response.body?.source()?.let {
                    // Bodies larger than 4 MiB are rejected without being read.
                    if (it.request(4 * 1024 * 1024L + 1)) {
                        return@use UiChatCoordinator.DiagramWire.Failure(
                            UiChatCoordinator.DiagramResult.Rejected(
                                "Слишком большой ответ сервера."
                            )
                        )
                    }
                    it.readUtf8()
                }.orEmpty()
                when (response.code) {
                    200 -> {
                        val json = try {
                            JSONObject(bodyText)
                        } catch (_: Exception) {
                            return@use UiChatCoordinator.DiagramWire.Failure(
                                UiChatCoordinator.DiagramResult.Rejected(
                                    "Сервер вернул некорректный чертёж."
                                )
                            )
                        }
                        // A parseable reply without a diagram object is rejected, not treated as
                        // pending.
                        val diagram = json.optJSONObject("diagram")
                            ?: return@use UiChatCoordinator.DiagramWire.Failure(
                                UiChatCoordinator.DiagramResult.Rejected("В ответе нет чертежа.")
                            )
                        UiChatCoordinator.DiagramWire.Ready(diagram)
                    }
                    202 -> UiChatCoordinator.DiagramWire.Pending
                    401 -> UiChatCoordinator.DiagramWire.Failure(
                        UiChatCoordinator.DiagramResult.SessionChanged
                    )

                    // These codes are rejected with withRegenerate set and a message chosen per
                    // code by diagramError.
                    402, 403, 404, 409, 422, 429 ->
                        UiChatCoordinator.DiagramWire.Failure(
                            UiChatCoordinator.DiagramResult.Rejected(
                                diagramError(response.code), withRegenerate = true
                            )
                        )
                    // A 503 is a definite failure only when the operation status header says
                    // error; any other 503 is Ambiguous, like 500, 502 and 504.
                    503 -> if (response.header("X-Diagram-Operation-Status") == "error") {
                        UiChatCoordinator.DiagramWire.Failure(
                            UiChatCoordinator.DiagramResult.Rejected(
                                "Построение завершилось ошибкой. Нажмите «Повторить», чтобы начать заново.",
                                withRegenerate = true
                            )
                        )
                    } else {
                        UiChatCoordinator.DiagramWire.Failure(
                            UiChatCoordinator.DiagramResult.Ambiguous
                        )
                    }

                    500, 502, 504 -> UiChatCoordinator.DiagramWire.Failure(
                        UiChatCoordinator.DiagramResult.Ambiguous
                    )
                    else -> UiChatCoordinator.DiagramWire.Failure(
                        UiChatCoordinator.DiagramResult.Rejected(
                            "Сервер не построил чертёж (HTTP ${response.code})."
                        )
                    )
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: IOException) {
            // Transport failures get the same Ambiguous outcome as a 5xx reply.
            UiChatCoordinator.DiagramWire.Failure(UiChatCoordinator.DiagramResult.Ambiguous)
        } catch (_: IllegalArgumentException) {
            UiChatCoordinator.DiagramWire.Failure(UiChatCoordinator.DiagramResult.Ambiguous)
        }
        // The handle is cancelled here on the normal path and below on every thrown path.
        cancellation.cancel()
        return wire
    } catch (e: Throwable) {
        cancellation.cancel()
        throw e
    }
}
