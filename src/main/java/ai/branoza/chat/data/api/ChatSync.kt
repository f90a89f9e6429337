/*
 * Pulls the model catalog, the chat list and paged message history from the server into the Room
 * database for one account. Every public entry point goes through run, which moves work onto the
 * IO dispatcher, holds a Mutex so syncs on this instance never overlap, captures a session
 * generation and turns exceptions into SyncResult values. Requests go through get, which checks
 * the session again before it sends. Each database write runs in a transaction that calls
 * checkSession, so a session change throws SessionChangedException and rolls the write back.
 * History pages are parsed by toMessage and applied by mergeHistoryPage; syncFullHistory walks all
 * pages, then compares counts with the chat summary before it marks history complete.
 */
package ai.branoza.chat.data.api

import ai.branoza.chat.data.db.ChatDatabase
import ai.branoza.chat.data.db.ChatEntity
import ai.branoza.chat.data.db.ModelEntity
import androidx.room.withTransaction
import java.io.IOException
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeParseException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import ai.branoza.chat.data.db.AttachmentEntity
import ai.branoza.chat.data.db.ChatDao

class ChatSync(
    private val session: AuthSession,
    private val db: ChatDatabase,
) {
    /**
     * updatedAt is epoch milliseconds and falls back to created_at; moderated is true whenever the
     * moderation field holds an object.
     */
    private data class RemoteChat(
        val id: String,
        val title: String,
        val updatedAt: Long,
        val pinned: Boolean,
        val moderated: Boolean,
    )

    /**
     * Held for the whole of each run, including network calls, so a second sync on this instance
     * waits until the first one finishes.
     */
    private val lock = Mutex()
    private val dao = db.chatDao()

    /**
     * Replaces the account's model list as a whole, with every entity stamped with the same
     * timestamp.
     */
    suspend fun syncModels(accountId: String): SyncResult = run(accountId) { generation ->
        val response = get(accountId, generation, "chat/models")
        if (response.status !in 200..299)
            return@run classify(response.status)
        val now = System.currentTimeMillis()
        val array = JSONArray(response.body)
        val models = List(array.length()) { index ->
            ModelCatalog.entity(accountId, array.getJSONObject(index), now)
        }
        /**
         * Duplicate model ids throw IllegalArgumentException before any write; run maps that to
         * Unavailable, so the stored models stay untouched.
         */
        require(models.map(ModelEntity::id).toSet().size == models.size)
        db.withTransaction {
            checkSession(accountId, generation)
            dao.replaceModels(accountId, models)
            // A session that changed during the write throws here, inside the transaction, so
            // replaceModels is rolled back.
            checkSession(accountId, generation)
        }
        SyncResult.Success(models.size)
    }

    /**
     * Unknown server chats are inserted under local id "remote:" plus the canonical server id,
     * known moderated chats are held, and the rest are merged.
     */
    suspend fun syncChats(accountId: String): SyncResult = run(accountId) { generation ->
        val response = get(accountId, generation, "chat/sessions")
        if (response.status !in 200..299)
            return@run classify(response.status)
        val array = JSONArray(response.body)
        val remote = List(array.length()) { index ->
            val item = array.getJSONObject(index)
            RemoteChat(
                id = item.getString("id").toCanonicalUuid(),
                title = item.getString("title"),
                updatedAt = item.optStringOrNull("updated_at")
                    ?.parseServerTime()
                    ?: item.getString("created_at").parseServerTime(),
                pinned = item.getBoolean("is_pinned"),
                moderated = item.hasObjectOrNull("moderation"),
            )
        }
        require(remote.map(RemoteChat::id).toSet().size == remote.size)
        db.withTransaction {
            checkSession(accountId, generation)
            remote.forEach { value ->
                val local = dao.getChatByServerId(accountId, value.id)
                if (local == null) {
                    val id = dao.insertChat(
                        ChatEntity(
                            accountId = accountId,
                            localId = value.id.localId(),
                            serverId = value.id,
                            title = value.title,
                            updatedAt = value.updatedAt,
                            pinned = value.pinned,
                            moderated = value.moderated,
                        )
                    )
                    // A -1 row id fails check with IllegalStateException, which run does not
                    // catch, so it leaves run after the transaction rolls back.
                    check(id != -1L)
                } else if (value.moderated) {
                    // A moderated chat that already exists goes to holdRemoteChat, so the server's
                    // title, time and pin are not merged into it.
                    dao.holdRemoteChat(accountId, value.id)
                } else {
                    dao.mergeRemoteChat(
                        accountId = accountId,
                        serverId = value.id,
                        title = value.title,
                        updatedAt = value.updatedAt,
                        pinned = value.pinned,
                    )
                }
            }
            checkSession(accountId, generation)
        }
        SyncResult.Success(remote.size)
    }

    /**
     * Fetches one page; before is a cursor returned as nextBefore by an earlier page, and null
     * asks for the newest page.
     */
    suspend fun syncHistory(
        accountId: String,
        chatLocalId: String,
        before: String? = null,
        limit: Int = 50,
    ): SyncResult = run(accountId) { generation ->
        historyPage(accountId, generation, chatLocalId, before, limit)
    }

    /**
     * Returns Rejected(404) when the chat is not stored locally and Rejected(409) when it has no
     * server id yet.
     */
    suspend fun syncFullHistory(
        accountId: String,
        chatLocalId: String,
        limit: Int = 50,
    ): SyncResult = run(accountId) { generation ->
        val local = dao.getChat(accountId, chatLocalId)
            ?: return@run SyncResult.Rejected(404)
        val serverId = local.serverId
            ?: return@run SyncResult.Rejected(409)
        val canonicalId = serverId.toCanonicalUuid()

        var before: String? = null
        var pages = 0
        do {
            val result = historyPage(accountId, generation, chatLocalId, before, limit)
            // Any page result other than Success ends the walk with that result, for example
            // Unavailable while local operations are pending.
            if (result !is SyncResult.Success) return@run result
            before = result.nextBefore
            // With limit 50, the 200-page cap covers 10,000 messages; if more remain after that,
            // the walk returns Changed, but a final page that ends exactly at the cap still
            // finishes, because before is then null.
            pages++
            if (before != null && pages >= MAX_HISTORY_PAGES) return@run SyncResult.Changed
        } while (before != null)

        // Pending local operations could change the message count, so the comparison is skipped.
        if (dao.activeOperations(accountId, chatLocalId) != 0)
            return@run SyncResult.Changed

        // The summary comes from the full chat list, matched by canonical id; if the chat is not
        // in the list, the result is Rejected(404).
        val summaryResponse = get(accountId, generation, "chat/sessions")
        if (summaryResponse.status !in 200..299)
            return@run classify(summaryResponse.status)
        val summaries = JSONArray(summaryResponse.body)
        val summary = List(summaries.length()) { summaries.getJSONObject(it) }
            .firstOrNull { it.getString("id").toCanonicalUuid() == canonicalId }
            ?: return@run SyncResult.Rejected(404)
        if (summary.hasObjectOrNull("moderation"))
            return@run SyncResult.Moderated
        // A missing message_count becomes -1 and yields Unavailable instead of a false mismatch.
        val expected = summary.optInt("message_count", -1)
        if (expected < 0)
            return@run SyncResult.Unavailable
        val loaded = dao.visibleMessageCount(accountId, chatLocalId)
        // For example, 48 loaded against 50 expected returns Changed and leaves the complete flag
        // unset.
        if (!historyIsComplete(loaded, expected))
            return@run SyncResult.Changed

        // The chat is read again inside the transaction, so the flag is set only if the chat still
        // links to the same server id and is not moderated; an update count other than 1 counts as
        // Changed.
        val committed = db.withTransaction {
            checkSession(accountId, generation)
            val latest = dao.getChat(accountId, chatLocalId)
            if (latest == null || latest.serverId != canonicalId || latest.moderated)
                return@withTransaction false
            dao.setHistoryComplete(accountId, chatLocalId, true) == 1
        }
        if (!committed) return@run SyncResult.Changed
        SyncResult.Success(loaded)
    }

    /**
     * Requests one page of a chat's messages, handles the moderation status and the pagination
     * headers, and passes the parsed page to mergeHistoryPage.
     */
    private suspend fun historyPage(
        accountId: String,
        generation: Long,
        chatLocalId: String,
        before: String?,
        limit: Int,
    ): SyncResult {
        // A limit outside 1..100 or a cursor longer than 128 characters throws
        // IllegalArgumentException, which run reports as Unavailable.
        require(limit in 1..100 && (before == null || before.length <= 128))
        val local = dao.getChat(accountId, chatLocalId)
            ?: return SyncResult.Rejected(404)
        val serverId = local.serverId
            ?: return SyncResult.Rejected(409)
        val canonicalServerId = serverId.toCanonicalUuid()
        // The URL builder percent-encodes the cursor; get resolves the resulting absolute URL
        // against baseUrl again, which leaves it unchanged.
        val url = requireNotNull(session.baseUrl.resolve("chat/$canonicalServerId/messages"))
            .newBuilder()
            .addQueryParameter("limit", limit.toString())
            .apply {
                if (before != null) addQueryParameter("before", before)
            }
            .build()
            .toString()
        val response = get(accountId, generation, url)
        // 451: the server withholds this chat; hold it locally.
        if (response.status == 451) {
            db.withTransaction {
                checkSession(accountId, generation)
                dao.holdRemoteChat(accountId, canonicalServerId)
                checkSession(accountId, generation)
            }
            return SyncResult.Moderated
        }
        if (response.status !in 200..299)
            return classify(response.status)
        // The header must be exactly "true" or "false", and "true" also needs a non-blank cursor
        // of at most 128 characters; anything else is an IOException.
        val nextBefore = when (response.hasMore) {
            "true" -> response.before
                ?.takeIf { value -> value.isNotBlank() && value.length <= 128 }
                ?: throw IOException("Missing history cursor")
            "false" -> null
            else -> throw IOException("Missing history pagination header")
        }
        val array = JSONArray(response.body)
        val messages = List(array.length()) { index ->
            array.getJSONObject(index).toMessage()
        }
        // A page longer than the requested limit or with repeated message ids is rejected before
        // anything is written.
        require(
            messages.size <= limit &&
                messages.map(RemoteMessage::id).toSet().size == messages.size,
        )
        return mergeHistoryPage(
            db = db,
            dao = dao,
            accountId = accountId,
            chatLocalId = chatLocalId,
            canonicalServerId = canonicalServerId,
            messages = messages,
            nextBefore = nextBefore,
        ) { checkSession(accountId, generation) }
    }

    /**
     * Wraps each sync: takes the lock, checks the session before and after the block, and maps
     * failures to results.
     */
    private suspend fun run(
        accountId: String,
        block: suspend (Long) -> SyncResult,
    ): SyncResult = withContext(Dispatchers.IO) {
        lock.withLock {
            // The generation is captured once under the lock, and every later check compares
            // against this value.
            val generation = session.generation()
            if (!session.isCurrent(accountId, generation))
                return@withLock SyncResult.SessionChanged
            try {
                val result = block(generation)
                // A result is reported only if the session still matches; otherwise the caller
                // gets SessionChanged even though the block returned.
                if (session.isCurrent(accountId, generation)) result
                else SyncResult.SessionChanged
            } catch (e: SessionChangedException) {
                SyncResult.SessionChanged
            } catch (e: IOException) {
                // A network failure counts as Unavailable only while the session is unchanged;
                // after a switch it is reported as SessionChanged.
                if (session.isCurrent(accountId, generation)) SyncResult.Unavailable
                else SyncResult.SessionChanged
            } catch (e: JSONException) {
                SyncResult.Unavailable
            } catch (e: IllegalArgumentException) {
                SyncResult.Unavailable
            } catch (e: DateTimeParseException) {
                // A server time in neither accepted form is malformed data too.
                SyncResult.Unavailable
            }
        }
    }

    private fun checkSession(accountId: String, generation: Long) {
        if (!session.isCurrent(accountId, generation))
            throw SessionChangedException()
    }

    /**
     * Runs a blocking OkHttp call, which is acceptable because run already moved onto
     * Dispatchers.IO; any header values are passed back raw.
     */
    private fun get(accountId: String, generation: Long, path: String): Response {
        checkSession(accountId, generation)
        // A missing identity or an identity for another account aborts before the token is sent.
        val identity = session.identity() ?: throw SessionChangedException()
        if (identity.accountId != accountId)
            throw SessionChangedException()
        session.client.newCall(
            Request.Builder()
                .url(requireNotNull(session.baseUrl.resolve(path)))
                .header("Authorization", "Bearer ${identity.accessToken}")
                .get()
                .build()
        ).execute().use { response ->
            return Response(
                response.code,
                response.body?.run {
                    // Buffering one byte past the limit tells whether the body is too large.
                    if (!source().request(MAX_RESPONSE_BYTES + 1)) source().readUtf8()
                    else throw IOException("Sync response too large")
                }.orEmpty(),
                response.header("X-History-Has-More"),
                response.header("X-History-Before"),
            )
        }
    }

    /**
     * 408, 429 and every status from 500 up count as temporary; anything else, such as 403,
     * becomes Rejected(403).
     */
    private fun classify(status: Int): SyncResult = when (status) {
        408, 429 -> SyncResult.Unavailable
        in 500..Int.MAX_VALUE -> SyncResult.Unavailable
        else -> SyncResult.Rejected(status)
    }

    /**
     * hasMore and before hold the raw X-History headers and are null when the server omits them.
     */
    private data class Response(
        val status: Int,
        val body: String,
        val hasMore: String?,
        val before: String?,
    )

    /**
     * Builds a RemoteMessage from one server JSON object, turning ids into canonical form and
     * times into epoch milliseconds.
     */
    private fun JSONObject.toMessage(): RemoteMessage {
        val moderated = hasObjectOrNull("moderation")
        val attachmentArray = optJSONArray("attachments") ?: JSONArray()
        val attachments = List(attachmentArray.length()) { index ->
            val item = attachmentArray.getJSONObject(index)
            val size = item.getLong("size")
            // A negative attachment size throws IllegalArgumentException and fails the whole page.
            require(size >= 0)
            RemoteAttachment(
                id = item.getString("id").toCanonicalUuid(),
                mimeType = item.requiredText("mime_type"),
                size = size,
                url = item.requiredText("url"),
                thumbUrl = item.optStringOrNull("thumb_url"),
            )
        }
        require(attachments.map(RemoteAttachment::id).toSet().size == attachments.size)
        val role = requiredText("role")
        val id = getString("id").toCanonicalUuid()
        /**
         * Only assistant messages get a projection, and its fields take precedence over the
         * top-level ones.
         */
        val projection = if (role == "assistant") projectAssistantVersion(this, id, moderated) else null
        val status = when {
            role == "user" -> "sent"
            // User messages are always "sent"; otherwise the status uses the projection's failed
            // value, or is_error when there is no projection, so an assistant message with
            // is_error false and no projection is "succeeded".
            projection?.failed ?: getBoolean("is_error") -> "failed"
            else -> "succeeded"
        }
        /**
         * Any rating other than "like" or "dislike" is stored as null.
         */
        val rating = optStringOrNull("rating")?.takeIf { it == "like" || it == "dislike" }
        /**
         * Diagrams are kept only for assistant messages that are not moderated, taken from the
         * projection first and then from research_metadata.
         */
        val diagrams = when {
            moderated -> null
            role != "assistant" -> null
            else -> projection?.diagramsJson
                ?: diagramMapsFromResearchMetadata(optJSONObject("research_metadata"))
        }
        /**
         * When a projection exists, its model, error and reasoning are used even if null; only
         * without a projection are the top-level fields read, with reasoning cut to
         * MAX_REASONING_CHARS.
         */
        return RemoteMessage(
            id = id,
            role = role,
            content = projection?.content ?: getString("content"),
            createdAt = getString("created_at").parseServerTime(),
            status = status,
            model = if (projection != null) projection.model else optStringOrNull("model"),
            error = if (projection != null) projection.error else optStringOrNull("error_message"),
            moderated = moderated,
            attachments = attachments,
            rating = rating,
            reasoning = if (projection != null) projection.reasoning
                else optStringOrNull("reasoning")?.take(MAX_REASONING_CHARS),
            diagramsJson = diagrams,
        )
    }

    /**
     * A missing field throws JSONException and a blank one throws IllegalArgumentException; run
     * maps both to Unavailable.
     */
    private fun JSONObject.requiredText(name: String) =
        getString(name).also { require(it.isNotBlank()) }

    /**
     * Returns null for a field that is absent or explicitly JSON null.
     */
    private fun JSONObject.optStringOrNull(name: String) =
        takeIf { has(name) && !isNull(name) }?.getString(name)

    /**
     * True only for an object; any other non-null value makes getJSONObject throw JSONException,
     * so the payload counts as malformed.
     */
    private fun JSONObject.hasObjectOrNull(name: String): Boolean {
        if (!has(name) || isNull(name)) return false
        getJSONObject(name)
        return true
    }

    /**
     * Returns null when the field is absent or JSON null, and rejects NaN and infinite values.
     */
    private fun JSONObject.optNumberOrNull(name: String): Double? {
        if (!has(name) || isNull(name)) return null
        val value = getDouble(name)
        require(value.isFinite())
        return value
    }

    /**
     * Thrown by checkSession and get when the session no longer matches, and turned into
     * SessionChanged by run.
     */
    private class SessionChangedException : RuntimeException()

    companion object {
        /**
         * A body of 32 MiB or more makes get throw an IOException.
         */
        private const val MAX_RESPONSE_BYTES = 32L * 1024 * 1024
        private const val MAX_HISTORY_PAGES = 200

        /**
         * Builds ids in the same "remote:" form as syncLocalId.
         */
        private fun String.localId() = "remote:$this"

        private fun String.toCanonicalUuid(): String =
            UUID.fromString(this).toString()

        /**
         * Tries an ISO time with an offset first; a time without an offset is read as UTC, and if
         * that parse also fails, the exception propagates.
         */
        private fun String.parseServerTime(): Long = try {
            OffsetDateTime.parse(this).toInstant().toEpochMilli()
        } catch (e: DateTimeParseException) {
            LocalDateTime.parse(this).toInstant(ZoneOffset.UTC).toEpochMilli()
        }
    }
}

/**
 * Gives remote attachments a stable local id, so the same server attachment maps to a single row.
 */
internal fun syncLocalId(serverId: String): String = "remote:$serverId"

/**
 * Applies one history page in a single transaction, with the session checked at the start and at
 * the end.
 */
internal suspend fun mergeHistoryPage(
    db: ChatDatabase,
    dao: ChatDao,
    accountId: String,
    chatLocalId: String,
    canonicalServerId: String,
    messages: List<RemoteMessage>,
    nextBefore: String?,
    checkSession: () -> Unit
): SyncResult = db.withTransaction {
    checkSession()
    val chat = dao.getChat(accountId, chatLocalId)
    // A missing chat or one relinked to another server id throws IOException, and run reports it
    // as Unavailable or SessionChanged.
    if (chat == null || chat.serverId != canonicalServerId) throw IOException("Chat changed")
    // Pages for a moderated chat are dropped, and the stored cursor is left as it was.
    if (chat.moderated) return@withTransaction SyncResult.Moderated
    // While local operations are pending, only moderation holds are applied and the page is reported unavailable.
    val operationsPending = dao.activeOperations(accountId, chatLocalId) != 0

    messages.forEach { remote ->
        val existing = dao.getMessageByServerId(accountId, remote.id)
        // A message id that is already stored under another chat aborts the whole page.
        if (existing != null && existing.chatLocalId != chatLocalId) throw IOException("Message belongs to another chat")
        // A moderated message that already exists is held; a new one is inserted only when no
        // operations are pending.
        if (remote.moderated) {
            if (existing != null) dao.holdRemoteMessage(accountId, chatLocalId, remote.id)
            else if (!operationsPending) check(dao.insertMessage(remote.entity(accountId, chatLocalId)) != -1L)
        } else if (existing == null) {
            if (!operationsPending) check(dao.insertMessage(remote.entity(accountId, chatLocalId)) != -1L)
        } else if (!operationsPending) {
            dao.mergeRemoteMessage(
                accountId, chatLocalId, remote.id, remote.role, remote.content,
                remote.reasoning, remote.createdAt, remote.status, remote.model, remote.error
            )
            val remoteDiagrams = remote.diagramsJson
            // Remote diagrams are merged into the existing ones, so a blank remote value leaves
            // the local diagrams unchanged.
            if (remote.role == "assistant" && !remote.moderated && !remoteDiagrams.isNullOrBlank()) {
                val merged = mergeDiagramMaps(existing.diagramsJson, remoteDiagrams)
                dao.mergeRemoteDiagrams(accountId, chatLocalId, remote.id, merged)
            }
        }

        // The message is read again so that a row inserted just above supplies the localId for its
        // attachments.
        val current = dao.getMessageByServerId(accountId, remote.id)
        if (!operationsPending && !remote.moderated && current != null && !current.moderated) {
            val local = dao.getAttachments(accountId, current.localId)
            // Attachments already linked by server id are skipped, and the stable id check also
            // skips rows stored without a server id.
            val known = local.mapNotNull { it.serverId }.toSet()
            remote.attachments.filter { it.id !in known }.forEach { attachment ->
                val stableId = syncLocalId(attachment.id)
                if (dao.getAttachment(accountId, stableId) == null) {
                    dao.insertRemoteAttachment(AttachmentEntity(
                        accountId, stableId, current.localId, attachment.id, null, attachment.mimeType, attachment.size,
                        attachment.url, attachment.thumbUrl, "complete"
                    ))
                }
            }
        }
    }
    // The cursor advances only when the page was applied; on the last page nextBefore is null,
    // which clears it.
    if (!operationsPending) dao.setHistoryCursor(accountId, chatLocalId, nextBefore)
    checkSession()
    // The count covers every message in the page, including moderated and already stored ones.
    if (operationsPending) SyncResult.Unavailable else SyncResult.Success(messages.size, nextBefore)
}

/**
 * A negative remote count is never complete; 50 against 50 is complete, while 49 or 51 against 50
 * is not.
 */
internal fun historyIsComplete(localCount: Int, remoteCount: Int): Boolean = remoteCount >= 0 && localCount == remoteCount
