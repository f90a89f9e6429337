// Stands in for the server's chats and for the two generators behind them: the language model
// (modelReply: the answer restates the last user message with the serving model's name and the
// reasoning level) and the diagram maker (diagramSpec: a spec of labelled points built from the
// description's words). Part of StandInServer; its file header lists the protocol choices.
package ai.branoza.chat.stubs

import java.util.concurrent.TimeUnit
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToLong
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject

internal class Chat(val id: String, val account: Account, var title: String, val createdAt: Long) {
    var updatedAt = createdAt
    var pinned = false
    val messages = ArrayList<Message>()

    fun summary(): JSONObject = JSONObject().put("id", id).put("title", title)
        .put("created_at", iso(createdAt)).put("updated_at", iso(updatedAt))
        .put("is_pinned", pinned).put("moderation", JSONObject.NULL).put("message_count", messages.size)
}

internal class Message(val id: String, val role: String, val createdAt: Long, val content: String, val attachments: List<Attachment>) {
    var rating: String? = null
    /** Assistant messages: every answer, the first with the message's own id. */
    val versions = ArrayList<Version>()
    /** Diagram specs by block index, kept as research_metadata.diagram_blocks. */
    val diagrams = sortedMapOf<Int, JSONObject>()

    fun json(): JSONObject {
        val out = JSONObject().put("id", id).put("role", role).put("created_at", iso(createdAt))
            .putOpt("rating", rating)
            .put("attachments", JSONArray(attachments.map(Attachment::json)))
        if (role == "user") return out.put("content", content)
        val metadata = JSONObject().put("diagram_blocks", JSONObject().apply { diagrams.forEach { (k, v) -> put(k.toString(), v) } })
        versions.last().into(out).put("research_metadata", metadata)
        if (versions.size > 1) out.put("versions", JSONArray(versions.map { it.into(JSONObject()).put("research_metadata", metadata) }))
        return out
    }
}

internal class Version(
    val id: String, val content: String, val isError: Boolean, val model: String,
    val reasoning: String?, val errorMessage: String?, val createdAt: Long,
) {
    // Into a message, which keeps its own id, or into a fresh object, which gets the version's.
    fun into(out: JSONObject): JSONObject = out.put("id", out.optString("id").ifEmpty { id })
        .put("content", content).put("is_error", isError).put("model", model)
        // Absent rather than null: the app reads some of these with optString, which turns null into "null".
        .putOpt("reasoning", reasoning).putOpt("error_message", errorMessage)
}

internal class SendRecord(val requestId: String, val account: Account, val chat: Chat, val user: Message, val assistant: Message)

internal class DiagramOp(val id: String, val message: Message, val blockIndex: Int, val spec: JSONObject, var pollsLeft: Int)

/** What the model stand-in answers: content and reasoning, and the model that served. */
internal class Reply(val model: Model, val content: String, val reasoning: String?)

private fun StandInServer.chatOf(me: Account, id: String): Chat? = chats[id]?.takeIf { it.account == me }

private fun StandInServer.messageOf(me: Account, id: String): Pair<Chat, Message>? =
    chats.values.filter { it.account == me }.firstNotNullOfOrNull { chat -> chat.messages.firstOrNull { it.id == id }?.let { chat to it } }

/** The chosen model, or the refusal: 422 for an unknown model, 403 for one above the plan. */
private fun StandInServer.modelFor(me: Account, id: String): Pair<Model?, MockResponse?> {
    val model = models.firstOrNull { it.id == id } ?: return null to error(422, "Unknown model: $id")
    if (!allowed(me, model)) return null to error(403, JSONObject().put("code", "plan_required").put("required_tier", model.requiredTier))
    return model to null
}

private fun reasoningLevel(body: JSONObject, model: Model): String? {
    val level = body.optString("reasoning_level").trim().ifEmpty { return null }
    require(level in model.reasoningLevels) { "Reasoning level $level not offered by ${model.id}" }
    return level
}

/**
 * The language-model stand-in. The models tried in order ("auto" tries every allowed model by
 * rank); one listed in unavailableModels reports "unavailable" and the next is tried.
 */
private fun StandInServer.modelReply(me: Account, chosen: Model, level: String?, prompt: String, photos: List<Attachment>): Pair<List<JSONObject>, Reply?> {
    val candidates = models.filter { it.id != "auto" && allowed(me, it) }.sortedBy { it.source.getInt("display_rank") }
    val order = if (chosen.id == "auto") candidates else listOf(chosen) + candidates.filter { it != chosen }
    val statuses = ArrayList<JSONObject>()
    for (model in order) {
        val down = model.id in unavailableModels
        statuses += JSONObject().put("display_name", model.displayName).put("stage", if (down) "unavailable" else "started")
        if (down) continue
        val content = buildString {
            append("**").append(model.displayName).append("**")
            append(" · reasoning: ").append(level ?: "off").append("\n\n").append(prompt)
            photos.forEach { append("\n\n").append("Photo: ").append(it.describe()) }
        }
        val reasoning = level?.let {
            val words = Regex("\\S+").findAll(prompt).count()
            "Reasoning at level $it. The message has $words words in ${prompt.lines().size} lines " +
                "and ${prompt.length} characters${if (photos.isEmpty()) "" else ", with ${photos.size} photo"}. " +
                "The answer restates it."
        }
        return statuses to Reply(model, content, reasoning)
    }
    return statuses to null
}

/** Splits text into about [count] pieces at whitespace, for the stream's deltas. */
private fun pieces(text: String, count: Int = 5): List<String> {
    val words = Regex("\\s*\\S+\\s*|\\s+").findAll(text).map { it.value }.toList()
    if (words.isEmpty()) return emptyList()
    return words.chunked((words.size + count - 1) / count).map { it.joinToString("") }
}

private fun frame(event: String?, data: Any): String = (if (event == null) "" else "event: $event\n") + "data: $data\n\n"

private fun delta(key: String, value: String): String =
    frame(null, JSONObject().put("choices", JSONArray().put(JSONObject().put("delta", JSONObject().put(key, value)))))

/**
 * An SSE response written at the server's pace. With cutNextStreamAfterDeltas set, it ends after
 * that many content deltas, before the Content-Length it announced, and the connection drops.
 */
private fun StandInServer.stream(frames: List<String>, contentFrames: Set<Int>, headers: Map<String, String> = emptyMap()): MockResponse {
    val response = MockResponse().setHeader("Content-Type", "text/event-stream; charset=utf-8")
        .setHeader("Cache-Control", "no-cache")
    headers.forEach { (name, value) -> response.setHeader(name, value) }
    val full = frames.joinToString("")
    val cut = cutNextStreamAfterDeltas?.also { cutNextStreamAfterDeltas = null }
    if (cut == null) {
        response.setBody(full)
    } else {
        val sorted = contentFrames.sorted()
        val end = sorted.take(cut).lastOrNull()?.plus(1) ?: sorted.firstOrNull() ?: frames.size
        response.setBody(frames.take(end).joinToString(""))
            .setHeader("Content-Length", full.toByteArray().size)
            .setSocketPolicy(SocketPolicy.DISCONNECT_AT_END)
    }
    return response.throttleBody(streamBytesPerTick, streamTickMillis, TimeUnit.MILLISECONDS)
}

/** Appends the status, reasoning and content frames of a reply; returns the content frames' indices. */
private fun replyFrames(frames: MutableList<String>, statuses: List<JSONObject>, reply: Reply, errorText: String?): Set<Int> {
    val content = HashSet<Int>()
    statuses.forEach { frames += frame("chat.model.status", it) }
    reply.reasoning?.let { r -> pieces(r, 3).forEach { frames += delta("reasoning", it) } }
    // A stream that fails stops half way through its content.
    failedOrFull(reply.content, errorText).forEach { content += frames.size; frames += delta("content", it) }
    errorText?.let { frames += frame("chat.error", JSONObject().put("error", it)) }
    return content
}

private fun failedOrFull(content: String, errorText: String?): List<String> =
    pieces(content).let { if (errorText == null) it else it.take(it.size / 2) }

internal fun StandInServer.send(c: Call, me: Account): MockResponse {
    val body = c.json()
    val requestId = canonical(body.getString("request_id"))
    if (requestId in sends) return error(409, "request_id $requestId was already sent")
    val (model, refusal) = modelFor(me, body.getString("model"))
    if (model == null) return refusal!!
    val level = reasoningLevel(body, model)
    val turn = body.getJSONArray("messages").objects().lastOrNull()
    require(turn != null && turn.getString("role") == "user") { "The last message must be the user's" }
    val prompt = turn.getString("content")
    val chat = if (body.has("chat_id")) chatOf(me, canonical(body.getString("chat_id"))) ?: return error(404, "Chat not found")
        else null
    val photos = body.optJSONArray("attachment_ids")?.strings().orEmpty().map { id ->
        attachments[canonical(id)]?.takeIf { it.account == me } ?: return error(422, "Unknown attachment: $id")
    }
    countSend(me)?.let { return it }
    val (statuses, reply) = modelReply(me, model, level, prompt, photos)
    reply ?: return error(503, "No model is available")

    val at = now()
    val target = chat ?: Chat(newId(), me, titleOf(prompt), at).also { chats[it.id] = it }
    val user = Message(newId(), "user", at, prompt, photos)
    val assistant = Message(newId(), "assistant", at + 1, "", emptyList())
    val errorText = nextStreamError?.also { nextStreamError = null }
    assistant.versions += Version(assistant.id, failedOrFull(reply.content, errorText).joinToString(""), errorText != null, reply.model.id, reply.reasoning, errorText, at + 1)
    target.messages += listOf(user, assistant)
    target.updatedAt = at + 1
    sends[requestId] = SendRecord(requestId, me, target, user, assistant)

    val ids = JSONObject().put("request_id", requestId).put("chat_id", target.id)
        .put("user_message_id", user.id).put("assistant_message_id", assistant.id)
    val frames = mutableListOf(frame("chat.request", ids))
    val content = replyFrames(frames, statuses, reply, errorText)
    frames += frame(null, JSONObject(ids.toString()).put("is_error", errorText != null)
        .put("choices", JSONArray().put(JSONObject().put("delta", JSONObject()).put("finish_reason", "stop"))))
    frames += frame(null, "[DONE]")
    return stream(frames, content, mapOf(
        "X-Request-Id" to requestId, "X-Chat-Id" to target.id,
        "X-User-Message-Id" to user.id, "X-Assistant-Message-Id" to assistant.id,
    ))
}

internal fun StandInServer.incognito(c: Call, me: Account): MockResponse {
    val body = c.json()
    val (model, refusal) = modelFor(me, body.getString("model"))
    if (model == null) return refusal!!
    val level = reasoningLevel(body, model)
    val turn = body.getJSONArray("messages").objects().lastOrNull()
    require(turn != null && turn.getString("role") == "user") { "The last message must be the user's" }
    countSend(me)?.let { return it }
    val (statuses, reply) = modelReply(me, model, level, turn.getString("content"), emptyList())
    reply ?: return error(503, "No model is available")
    val frames = ArrayList<String>()
    val content = replyFrames(frames, statuses, reply, nextStreamError?.also { nextStreamError = null })
    frames += frame(null, "[DONE]")
    return stream(frames, content)
}

private fun titleOf(prompt: String): String =
    prompt.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }?.replace(Regex("\\s+"), " ")?.take(60) ?: "Photo"

internal fun StandInServer.requestStatus(me: Account, id: String, includeResult: Boolean): MockResponse {
    val record = sends[canonical(id)]?.takeIf { it.account == me } ?: return error(404, "Request not found")
    val out = JSONObject().put("request_id", record.requestId).put("status", "registered")
        .put("result_available", !holdRequestResults).put("chat_id", record.chat.id)
        .put("user_message_id", record.user.id).put("assistant_message_id", record.assistant.id)
        .put("outcome", if (record.assistant.versions.first().isError) "failed" else "completed")
    if (includeResult && !holdRequestResults) out.put("result", result(record))
    return json(200, out)
}

internal fun StandInServer.requestResult(me: Account, id: String): MockResponse {
    val record = sends[canonical(id)]?.takeIf { it.account == me } ?: return error(404, "Request not found")
    if (holdRequestResults) return error(409, "Result not available yet")
    return json(200, result(record))
}

private fun result(record: SendRecord): JSONObject {
    val answer = record.assistant.versions.first()
    return JSONObject().put("request_id", record.requestId).put("chat_id", record.chat.id)
        .put("user_message_id", record.user.id)
        .put("assistant_message", answer.into(JSONObject().put("id", record.assistant.id).put("role", "assistant")))
}

internal fun StandInServer.history(c: Call, me: Account, chatId: String): MockResponse {
    val chat = chatOf(me, canonical(chatId)) ?: return error(404, "Chat not found")
    val limit = limitParam(c)
    val before = c.query("before")
    val end = if (before == null) chat.messages.size else chat.messages.indexOfFirst { it.id == before }
    require(end >= 0) { "Unknown history cursor" }
    val page = chat.messages.subList(maxOf(0, end - limit), end)
    val more = end > page.size
    val response = json(200, JSONArray(page.map { it.json().apply { historyCreatedAt?.let { at -> put("created_at", at) } } }))
        .setHeader("X-History-Has-More", more.toString())
    return if (more) response.setHeader("X-History-Before", page.first().id) else response
}

internal fun StandInServer.regenerate(c: Call, me: Account, chatId: String, messageId: String): MockResponse {
    val body = c.json()
    val requestId = canonical(body.getString("request_id"))
    regenerations[requestId]?.let { return json(200, it) }
    val chat = chatOf(me, canonical(chatId)) ?: return error(404, "Chat not found")
    val index = chat.messages.indexOfFirst { it.id == canonical(messageId) }
    if (index < 0) return error(404, "Message not found")
    val prompt = chat.messages.subList(0, index).lastOrNull { it.role == "user" }
    if (chat.messages[index].role != "assistant" || prompt == null) return error(409, "Not an answer to a user message")
    val (model, refusal) = modelFor(me, body.getString("model"))
    if (model == null) return refusal!!
    val level = reasoningLevel(body, model)
    countSend(me)?.let { return it }
    val reply = modelReply(me, model, level, prompt.content, prompt.attachments).second ?: return error(503, "No model is available")
    val version = Version(newId(), reply.content, false, reply.model.id, reply.reasoning, null, now())
    chat.messages[index].versions += version
    chat.updatedAt = version.createdAt
    val out = version.into(JSONObject()).put("message_id", chat.messages[index].id).put("request_id", requestId)
    regenerations[requestId] = out
    return json(200, out)
}

internal fun StandInServer.branch(me: Account, chatId: String, messageId: String): MockResponse {
    val chat = chatOf(me, canonical(chatId)) ?: return error(404, "Chat not found")
    val index = chat.messages.indexOfFirst { it.id == canonical(messageId) }
    if (index < 0 || chat.messages[index].role != "assistant") return error(404, "Answer not found")
    val copy = Chat(newId(), me, chat.title, now())
    chat.messages.subList(0, index + 1).forEach { source ->
        copy.messages += Message(newId(), source.role, source.createdAt, source.content, source.attachments).also { m ->
            m.rating = source.rating
            m.diagrams.putAll(source.diagrams)
            source.versions.lastOrNull()?.let { v -> m.versions += Version(m.id, v.content, v.isError, v.model, v.reasoning, v.errorMessage, v.createdAt) }
        }
    }
    chats[copy.id] = copy
    return json(200, JSONObject().put("id", copy.id))
}

internal fun StandInServer.pin(c: Call, me: Account, chatId: String): MockResponse {
    val chat = chatOf(me, canonical(chatId)) ?: return error(404, "Chat not found")
    chat.pinned = c.json().getBoolean("pinned")
    return json(200, chat.summary())
}

internal fun StandInServer.rename(c: Call, me: Account, chatId: String): MockResponse {
    val chat = chatOf(me, canonical(chatId)) ?: return error(404, "Chat not found")
    val title = c.json().getString("title").trim()
    require(title.isNotEmpty() && title.length <= 200) { "Title must be 1..200 characters" }
    chat.title = title
    return json(200, chat.summary())
}

internal fun StandInServer.rate(c: Call, me: Account, messageId: String): MockResponse {
    val (_, message) = messageOf(me, canonical(messageId)) ?: return error(404, "Message not found")
    val body = c.json()
    val rating = if (body.isNull("rating")) null else body.getString("rating")
    require(rating == null || rating == "like" || rating == "dislike") { "Unknown rating" }
    message.rating = rating
    return json(200, JSONObject().put("id", message.id).put("rating", rating ?: JSONObject.NULL))
}

/**
 * The diagram-maker stand-in: each distinct word of the description becomes a labelled point on a
 * circle, joined in order (a segment for two words, a polygon for more).
 */
internal fun diagramSpec(description: String): JSONObject {
    val words = Regex("[\\p{L}\\p{N}]+").findAll(description).map { it.value }.distinctBy { it.lowercase() }.take(12).toList()
    require(words.isNotEmpty()) { "The description has no words" }
    val points = JSONObject()
    val names = words.indices.map { "P${it + 1}" }
    words.forEachIndexed { i, word ->
        val angle = PI / 2 - 2 * PI * i / words.size
        fun round(v: Double) = (v * 1000).roundToLong() / 1000.0
        points.put(names[i], JSONObject().put("at", JSONArray().put(round(4 * cos(angle))).put(round(4 * sin(angle)))).put("label", word))
    }
    val items = JSONArray()
    when (names.size) {
        1 -> {}
        2 -> items.put(JSONObject().put("seg", JSONArray(names)))
        else -> items.put(JSONObject().put("poly", JSONArray(names)))
    }
    return JSONObject().put("points", points).put("items", items).put("axes", false).put("grid", false)
}

internal fun StandInServer.diagram(c: Call, me: Account): MockResponse {
    val body = c.json()
    val operationId = body.getString("operation_id")
    diagramOps[operationId]?.let { return diagramAnswer(it) }
    val (chat, message) = messageOf(me, canonical(body.getString("message_id"))) ?: return error(404, "Message not found")
    if (chat.id != canonical(body.getString("chat_id")) || message.role != "assistant") return error(404, "Message not found")
    val blockIndex = body.getInt("block_index")
    require(blockIndex in 0..31) { "block_index must be 0..31" }
    val op = DiagramOp(operationId, message, blockIndex, diagramSpec(body.getString("description")), diagramPendingPolls)
    diagramOps[operationId] = op
    return diagramAnswer(op)
}

internal fun StandInServer.diagramStatus(me: Account, operationId: String): MockResponse {
    val op = diagramOps[operationId]?.takeIf { op -> chats.values.any { it.account == me && op.message in it.messages } }
        ?: return error(404, "Operation not found")
    return diagramAnswer(op)
}

private fun diagramAnswer(op: DiagramOp): MockResponse {
    if (op.pollsLeft > 0) {
        op.pollsLeft--
        return json(202, JSONObject().put("operation_id", op.id).put("status", "pending"))
    }
    op.message.diagrams[op.blockIndex] = op.spec
    return json(200, JSONObject().put("operation_id", op.id).put("status", "done").put("diagram", op.spec))
}
