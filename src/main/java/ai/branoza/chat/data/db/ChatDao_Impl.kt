/*
 * Runs the chat store's SQL on Room, for chats, messages, attachments, the outbox, photo uploads,
 * models and preferences. Hand-written statements go through three helpers: update steps a
 * statement once and returns the changed-row count, query reads rows read-only, and observe wraps
 * a read in a Flow that re-runs when the listed tables change. Many writes are compare-and-set
 * updates whose WHERE clause names the expected state, payload or server id, so a 0 result tells
 * the caller another path got there first. The @Transaction members run ChatDao's own bodies
 * inside one transaction. The companion's SQL fragments are pasted in by templates and expect ?1
 * to be the account id and ?2 the chat id.
 */
package ai.branoza.chat.data.db

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * The ChatDao that ChatDatabase_Impl builds. Queries bind their values as parameters; where one value
 * appears several times in a statement it is a numbered parameter (?1, ?2) bound once.
 *
 * Outbox states: queued and waiting_photo are unclaimed, submitting and unknown are in flight, and
 * succeeded, failed and stopped are final. Photo uploads are pending while queued, creating or
 * uploading.
 */
@Suppress(names = ["UNCHECKED_CAST", "ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:class-naming", "ktlint:standard:function-naming"])
public class ChatDao_Impl(
  __db: RoomDatabase,
) : ChatDao() {
  /**
   * The database every helper opens its connections through, for reads, writes and flows alike.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfChatEntity: EntityInsertAdapter<ChatEntity>

  private val __insertAdapterOfMessageEntity: EntityInsertAdapter<MessageEntity>

  private val __insertAdapterOfAttachmentEntity: EntityInsertAdapter<AttachmentEntity>

  /**
   * Used only by insertRemoteAttachment, which returns the row id; insertAttachment goes through
   * the other AttachmentEntity adapter and returns nothing.
   */
  private val __insertAdapterOfAttachmentEntity_1: EntityInsertAdapter<AttachmentEntity>

  private val __insertAdapterOfOutboxEntity: EntityInsertAdapter<OutboxEntity>

  private val __insertAdapterOfPhotoUploadEntity: EntityInsertAdapter<PhotoUploadEntity>

  private val __insertAdapterOfModelEntity: EntityInsertAdapter<ModelEntity>

  private val __insertAdapterOfAccountPreferencesEntity: EntityInsertAdapter<AccountPreferencesEntity>

  /**
   * Used only by putPreferences; insertPreferences uses __insertAdapterOfAccountPreferencesEntity
   * and returns its row id instead.
   */
  private val __insertAdapterOfAccountPreferencesEntity_1: EntityInsertAdapter<AccountPreferencesEntity>

  /**
   * Serves updateChat and updateMessage, which write a whole entity, unlike the column-level
   * UPDATE statements below, which change only the columns their SQL names.
   */
  private val __updateAdapterOfChatEntity: EntityDeleteOrUpdateAdapter<ChatEntity>

  private val __updateAdapterOfMessageEntity: EntityDeleteOrUpdateAdapter<MessageEntity>
  init {
    this.__db = __db
    // Each adapter is built once here and reused by every insert or update call made on this
    // instance.
    this.__insertAdapterOfChatEntity = ChatIgnoreInsertAdapter()
    this.__insertAdapterOfMessageEntity = MessageIgnoreInsertAdapter()
    this.__insertAdapterOfAttachmentEntity = AttachmentAbortInsertAdapter()
    this.__insertAdapterOfAttachmentEntity_1 = AttachmentIgnoreInsertAdapter()
    this.__insertAdapterOfOutboxEntity = OutboxInsertAdapter()
    this.__insertAdapterOfPhotoUploadEntity = PhotoUploadInsertAdapter()
    this.__insertAdapterOfModelEntity = ModelReplaceInsertAdapter()
    this.__insertAdapterOfAccountPreferencesEntity = AccountPreferencesIgnoreAdapter()
    this.__insertAdapterOfAccountPreferencesEntity_1 = AccountPreferencesReplaceAdapter()
    this.__updateAdapterOfChatEntity = ChatUpdateAdapter()
    this.__updateAdapterOfMessageEntity = MessageUpdateAdapter()
  }

  // ---- Inserts and updates through the entity adapters ----------------------------------------

  public override suspend fun insertChat(chat: ChatEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfChatEntity.insertAndReturnId(_connection, chat)
  }

  /**
   * Like every adapter write in this section, runs as a write (not read-only) inside a
   * transaction, so an insert that throws leaves no partial row behind.
   */
  public override suspend fun insertMessage(message: MessageEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMessageEntity.insertAndReturnId(_connection, message)
  }

  /**
   * Returns Unit because the adapter's insert reports no row id, unlike insertRemoteAttachment.
   */
  public override suspend fun insertAttachment(attachment: AttachmentEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAttachmentEntity.insert(_connection, attachment)
  }

  public override suspend fun insertRemoteAttachment(attachment: AttachmentEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAttachmentEntity_1.insertAndReturnId(_connection, attachment)
  }

  public override suspend fun insertOutbox(outbox: OutboxEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfOutboxEntity.insert(_connection, outbox)
  }

  public override suspend fun insertPhotoUpload(upload: PhotoUploadEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhotoUploadEntity.insert(_connection, upload)
  }

  /**
   * The whole list goes through one adapter call inside one transaction, so if one model fails to
   * insert, none of the list is kept.
   */
  public override suspend fun insertModels(models: List<ModelEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfModelEntity.insert(_connection, models)
  }

  /**
   * Protected, so only ChatDao's own bodies and subclasses reach it; the public write for
   * preferences is putPreferences.
   */
  protected override suspend fun insertPreferences(preferences: AccountPreferencesEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountPreferencesEntity.insertAndReturnId(_connection, preferences)
  }

  public override suspend fun putPreferences(preferences: AccountPreferencesEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfAccountPreferencesEntity_1.insert(_connection, preferences)
  }

  /**
   * Writes through the update adapter; for a single column, the setters below (setChatPinned,
   * setChatTitle and so on) touch nothing else.
   */
  public override suspend fun updateChat(chat: ChatEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfChatEntity.handle(_connection, chat)
  }

  public override suspend fun updateMessage(message: MessageEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMessageEntity.handle(_connection, message)
  }

  // ---- Chats ----------------------------------------------------------------------------------

  public override suspend fun getChat(accountId: String, chatId: String): ChatEntity? =
    query("SELECT * FROM chats WHERE accountId = ? AND localId = ?", {
      // accountId is bound with the chat id, so an id that belongs to another account finds no row
      // and the call returns null.
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readChats).firstOrNull()

  public override suspend fun getChatByServerId(accountId: String, serverId: String): ChatEntity? =
    query("SELECT * FROM chats WHERE accountId = ? AND serverId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, serverId)
    }, ::readChats).firstOrNull()

  /**
   * Re-emits whenever the chats table changes. Newest updatedAt first, and localId breaks ties:
   * two chats both at updatedAt 50 list 'a' before 'b' every time.
   */
  public override fun observeChats(accountId: String): Flow<List<ChatEntity>> =
    observe(arrayOf("chats"), "SELECT * FROM chats WHERE accountId = ? ORDER BY updatedAt DESC, localId", {
      it.bindText(1, accountId)
    }, ::readChats)

  /**
   * Returns nothing, unlike the other chat writes, which report how many rows changed.
   */
  public override suspend fun deleteChat(accountId: String, chatId: String) {
    // The foreign keys cascade to the chat's messages and their attachments.
    update("DELETE FROM chats WHERE accountId = ? AND localId = ?") {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }
  }

  // A server id already stored must be the same one; a null one is filled in.
  public override suspend fun acknowledgeChat(accountId: String, chatId: String, serverId: String): Int =
    update("UPDATE chats SET serverId = ?1 WHERE accountId = ?2 AND localId = ?3 AND (serverId IS NULL OR serverId = ?1)") {
      // serverId is ?1, bound once and read twice, in SET and in the equality check. Example:
      // stored null gives 1 and the id is set; stored the same id gives 1 again; stored a
      // different id gives 0 and the row stays as it was.
      it.bindText(1, serverId)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
    }

  /**
   * Flags are stored as 0 or 1; readChats turns any nonzero value back into true.
   */
  public override suspend fun setChatPinned(accountId: String, chatId: String, pinned: Boolean): Int =
    update("UPDATE chats SET pinned = ? WHERE accountId = ? AND localId = ?") {
      it.bindLong(1, if (pinned) 1L else 0L)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
    }

  public override suspend fun setChatTitle(accountId: String, chatId: String, title: String): Int =
    update("UPDATE chats SET title = ? WHERE accountId = ? AND localId = ?") {
      it.bindText(1, title)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
    }

  // Visible means not held by moderation; a held chat keeps its title and place in the list.
  public override suspend fun updateChatTitleIfVisible(accountId: String, chatId: String, title: String, updatedAt: Long): Int =
    update("UPDATE chats SET title = ?, updatedAt = ? WHERE accountId = ? AND localId = ? AND moderated = 0") {
      // Returns 0 for a held chat (moderated = 1) and for a missing one alike, so the count alone
      // does not tell the two apart.
      it.bindText(1, title)
      it.bindLong(2, updatedAt)
      it.bindText(3, accountId)
      it.bindText(4, chatId)
    }

  public override suspend fun setHistoryComplete(accountId: String, chatId: String, complete: Boolean): Int =
    update("UPDATE chats SET historyComplete = ? WHERE accountId = ? AND localId = ?") {
      it.bindLong(1, if (complete) 1L else 0L)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
    }

  /**
   * A null cursor is bound as SQL NULL through bindNullableText, which clears the stored cursor.
   */
  public override suspend fun setHistoryCursor(accountId: String, chatId: String, cursor: String?): Int =
    update("UPDATE chats SET historyCursor = ? WHERE accountId = ? AND localId = ?") {
      it.bindNullableText(1, cursor)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
    }

  /**
   * Matches by server id, so a chat whose serverId is still null is never held by this statement;
   * only the moderated flag changes, title and updatedAt stay.
   */
  public override suspend fun holdRemoteChat(accountId: String, serverId: String): Int =
    update("UPDATE chats SET moderated = 1 WHERE accountId = ? AND serverId = ?") {
      it.bindText(1, accountId)
      it.bindText(2, serverId)
    }

  /**
   * Has no moderated condition, unlike updateChatTitleIfVisible, so a held chat still takes the
   * server's title, time and pin. Returns 0 when no local chat carries [serverId].
   */
  public override suspend fun mergeRemoteChat(accountId: String, serverId: String, title: String, updatedAt: Long, pinned: Boolean): Int =
    update("UPDATE chats SET title = ?, updatedAt = ?, pinned = ? WHERE accountId = ? AND serverId = ?") {
      it.bindText(1, title)
      it.bindLong(2, updatedAt)
      it.bindLong(3, if (pinned) 1L else 0L)
      it.bindText(4, accountId)
      it.bindText(5, serverId)
    }

  // ---- Messages -------------------------------------------------------------------------------

  public override suspend fun getMessage(accountId: String, messageId: String): MessageEntity? =
    query("SELECT * FROM messages WHERE accountId = ? AND localId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, messageId)
    }, ::readMessages).firstOrNull()

  public override suspend fun getMessageByServerId(accountId: String, serverId: String): MessageEntity? =
    query("SELECT * FROM messages WHERE accountId = ? AND serverId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, serverId)
    }, ::readMessages).firstOrNull()

  /**
   * Oldest first; messages with the same createdAt are ordered by localId so the list order is
   * stable.
   */
  public override suspend fun getMessages(accountId: String, chatId: String): List<MessageEntity> =
    query("SELECT * FROM messages WHERE accountId = ? AND chatLocalId = ? ORDER BY createdAt, localId", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readMessages)

  // The newest [limit] messages, returned oldest first.
  public override fun observeRecentMessages(accountId: String, chatId: String, limit: Int): Flow<List<MessageEntity>> =
    observe(
      arrayOf("messages"),
      "SELECT * FROM (SELECT * FROM messages WHERE accountId = ? AND chatLocalId = ? ORDER BY createdAt DESC, localId DESC LIMIT ?) ORDER BY createdAt, localId",
      {
        // The inner query keeps the newest [limit] rows by createdAt DESC, localId DESC; the outer
        // one turns them back to ascending. Example: 120 messages with limit 50 give messages 71
        // to 120, oldest first. limit is bound as a long, and SQLite reads a negative LIMIT as no
        // limit.
        it.bindText(1, accountId)
        it.bindText(2, chatId)
        it.bindLong(3, limit.toLong())
      },
      ::readMessages,
    )

  /**
   * Counts held messages of one chat; readCount turns the single COUNT row into an Int.
   */
  public override suspend fun moderatedMessages(accountId: String, chatId: String): Int =
    query("SELECT COUNT(*) FROM messages WHERE accountId = ? AND chatLocalId = ? AND moderated = 1", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readCount)

  // The server's message_count counts the messages it holds: the rows that carry a server id.
  public override suspend fun visibleMessageCount(accountId: String, chatId: String): Int =
    query("SELECT COUNT(*) FROM messages WHERE accountId = ? AND chatLocalId = ? AND serverId IS NOT NULL", {
      // Rows still waiting for acknowledgement have no serverId and are left out: 10 rows of which
      // 2 are unacknowledged count as 8.
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readCount)

  /**
   * A compare-and-set like acknowledgeChat, limited to user rows, that also moves status to
   * 'sent'. A repeat with the same server id returns 1 again; one with a different id returns 0.
   */
  public override suspend fun acknowledgeUser(accountId: String, messageId: String, serverId: String): Int =
    update("UPDATE messages SET serverId = ?1, status = 'sent' WHERE accountId = ?2 AND localId = ?3 AND role = 'user' AND (serverId IS NULL OR serverId = ?1)") {
      it.bindText(1, serverId)
      it.bindText(2, accountId)
      it.bindText(3, messageId)
    }

  /**
   * Seven parameters, with serverId as ?1 used again in the check. Returns 0 and writes nothing
   * when the row is not an assistant reply, is held by moderation or already carries another
   * server id.
   */
  public override suspend fun finishAssistant(
    accountId: String,
    messageId: String,
    serverId: String,
    content: String,
    reasoning: String?,
    status: String,
    error: String?,
  ): Int =
    update("UPDATE messages SET serverId = ?1, content = ?2, reasoning = ?3, status = ?4, error = ?5 WHERE accountId = ?6 AND localId = ?7 AND role = 'assistant' AND moderated = 0 AND (serverId IS NULL OR serverId = ?1)") {
      it.bindText(1, serverId)
      it.bindText(2, content)
      it.bindNullableText(3, reasoning)
      it.bindText(4, status)
      it.bindNullableText(5, error)
      it.bindText(6, accountId)
      it.bindText(7, messageId)
    }

  /**
   * Sets status 'streaming' on every call and reports no count; the WHERE clause names only the
   * account and the message, so which rows may still be streamed into is left to the caller.
   */
  public override suspend fun updateStreamingContent(accountId: String, messageId: String, content: String, reasoning: String?) {
    update("UPDATE messages SET content = ?, reasoning = ?, status = 'streaming' WHERE accountId = ? AND localId = ?") {
      it.bindText(1, content)
      it.bindNullableText(2, reasoning)
      it.bindText(3, accountId)
      it.bindText(4, messageId)
    }
  }

  /**
   * Same shape as updateStreamingContent, but leaves the row in 'stopped' with the content and
   * reasoning passed in.
   */
  public override suspend fun updateStoppedContent(accountId: String, messageId: String, content: String, reasoning: String?) {
    update("UPDATE messages SET content = ?, reasoning = ?, status = 'stopped' WHERE accountId = ? AND localId = ?") {
      it.bindText(1, content)
      it.bindNullableText(2, reasoning)
      it.bindText(3, accountId)
      it.bindText(4, messageId)
    }
  }

  /**
   * Matches by ids alone and reports no count.
   */
  public override suspend fun markMessageUnknown(accountId: String, messageId: String) {
    update("UPDATE messages SET status = 'unknown' WHERE accountId = ? AND localId = ?") {
      it.bindText(1, accountId)
      it.bindText(2, messageId)
    }
  }

  // Used for both messages of a rejected operation: only a queued, unmoderated row fails.
  public override suspend fun markInvalidMessage(accountId: String, messageId: String): Int =
    update("UPDATE messages SET status = 'failed' WHERE accountId = ? AND localId = ? AND status = 'queued' AND moderated = 0") {
      // Example: a message already 'sent', or one held by moderation, gives 0 and keeps its
      // status.
      it.bindText(1, accountId)
      it.bindText(2, messageId)
    }

  /**
   * Same guard as markInvalidMessage, and it also stores [reason] in the error column.
   */
  protected override suspend fun failPhotoMessage(accountId: String, messageId: String, reason: String): Int =
    update("UPDATE messages SET status = 'failed', error = ? WHERE accountId = ? AND localId = ? AND status = 'queued' AND moderated = 0") {
      it.bindText(1, reason)
      it.bindText(2, accountId)
      it.bindText(3, messageId)
    }

  /**
   * Unlike finishAssistant, this neither sets nor checks serverId, so the reply keeps whatever
   * server id it already has; held and non-assistant rows return 0.
   */
  public override suspend fun updateRegeneratedMessage(
    accountId: String,
    messageId: String,
    content: String,
    reasoning: String?,
    status: String,
    error: String?,
  ): Int =
    update("UPDATE messages SET content = ?, reasoning = ?, status = ?, error = ? WHERE accountId = ? AND localId = ? AND role = 'assistant' AND moderated = 0") {
      it.bindText(1, content)
      it.bindNullableText(2, reasoning)
      it.bindText(3, status)
      it.bindNullableText(4, error)
      it.bindText(5, accountId)
      it.bindText(6, messageId)
    }

  /**
   * diagramsJson is read by readMessages with getText as non-null text, so callers pass a string
   * here, never null.
   */
  public override suspend fun setMessageDiagrams(accountId: String, messageId: String, diagramsJson: String): Int =
    update("UPDATE messages SET diagramsJson = ? WHERE accountId = ? AND localId = ?") {
      it.bindText(1, diagramsJson)
      it.bindText(2, accountId)
      it.bindText(3, messageId)
    }

  /**
   * A null rating is bound as SQL NULL and clears the stored one.
   */
  public override suspend fun setMessageRating(accountId: String, messageId: String, rating: String?): Int =
    update("UPDATE messages SET rating = ? WHERE accountId = ? AND localId = ?") {
      it.bindNullableText(1, rating)
      it.bindText(2, accountId)
      it.bindText(3, messageId)
    }

  // A held message keeps nothing of its text, as RemoteMessage.entity stores a moderated one.
  public override suspend fun holdRemoteMessage(accountId: String, chatId: String, serverId: String): Int =
    update("UPDATE messages SET moderated = 1, content = '', error = NULL, rating = NULL, reasoning = NULL, diagramsJson = '' WHERE accountId = ? AND chatLocalId = ? AND serverId = ?") {
      // Scoped to the chat as well as the server id. diagramsJson is blanked instead of set to
      // NULL because readMessages reads it as non-null text.
      it.bindText(1, accountId)
      it.bindText(2, chatId)
      it.bindText(3, serverId)
    }

  // The local rating is kept; a held message is not overwritten.
  public override suspend fun mergeRemoteMessage(
    accountId: String,
    chatId: String,
    serverId: String,
    role: String,
    content: String,
    reasoning: String?,
    createdAt: Long,
    status: String,
    model: String?,
    error: String?,
  ): Int =
    update("UPDATE messages SET role = ?, content = ?, reasoning = ?, createdAt = ?, status = ?, model = ?, error = ? WHERE accountId = ? AND chatLocalId = ? AND serverId = ? AND moderated = 0") {
      // serverId and diagramsJson are not in SET either; diagrams come through
      // mergeRemoteDiagrams. The row's role, status, model and createdAt are all taken from the
      // server.
      it.bindText(1, role)
      it.bindText(2, content)
      it.bindNullableText(3, reasoning)
      it.bindLong(4, createdAt)
      it.bindText(5, status)
      it.bindNullableText(6, model)
      it.bindNullableText(7, error)
      it.bindText(8, accountId)
      it.bindText(9, chatId)
      it.bindText(10, serverId)
    }

  /**
   * Only an unmoderated assistant row takes the server's diagrams, so a held message keeps the
   * blank diagramsJson that holdRemoteMessage left.
   */
  public override suspend fun mergeRemoteDiagrams(accountId: String, chatId: String, serverId: String, diagramsJson: String): Int =
    update("UPDATE messages SET diagramsJson = ? WHERE accountId = ? AND chatLocalId = ? AND serverId = ? AND role = 'assistant' AND moderated = 0") {
      it.bindText(1, diagramsJson)
      it.bindText(2, accountId)
      it.bindText(3, chatId)
      it.bindText(4, serverId)
    }

  // ---- Attachments ----------------------------------------------------------------------------

  public override suspend fun getAttachment(accountId: String, attachmentId: String): AttachmentEntity? =
    query("SELECT * FROM attachments WHERE accountId = ? AND localId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, attachmentId)
    }, ::readAttachments).firstOrNull()

  /**
   * Sorted by localId, so the order of the attachments' local ids decides the list order.
   */
  public override suspend fun getAttachments(accountId: String, messageId: String): List<AttachmentEntity> =
    query("SELECT * FROM attachments WHERE accountId = ? AND messageLocalId = ? ORDER BY localId", {
      it.bindText(1, accountId)
      it.bindText(2, messageId)
    }, ::readAttachments)

  /**
   * accountId is ?1 and chatId ?2 because CHAT_MESSAGES names them by number. The flow also
   * watches messages, so a message added to or removed from the chat re-runs the query.
   */
  public override fun observeChatAttachments(accountId: String, chatId: String): Flow<List<AttachmentEntity>> =
    observe(arrayOf("attachments", "messages"), "SELECT * FROM attachments WHERE accountId = ?1 AND messageLocalId IN ($CHAT_MESSAGES) ORDER BY localId", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readAttachments)

  // The files of the chat's attachments; a photo upload's file is its attachment's localPath.
  public override suspend fun chatAttachmentPaths(accountId: String, chatId: String): List<String> =
    query("SELECT DISTINCT localPath FROM attachments WHERE accountId = ?1 AND localPath IS NOT NULL AND messageLocalId IN ($CHAT_MESSAGES)", {
      // DISTINCT returns a shared path once, and NULL paths are filtered in SQL, so getText(0)
      // never meets a NULL. The chat is found through CHAT_MESSAGES, so this has to run while the
      // chat's messages still exist.
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }) { _stmt ->
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      _result
    }

  /**
   * Only a queued attachment with no server id completes; a second completion finds serverId set
   * and returns 0 without touching the first result.
   */
  protected override suspend fun finishPhotoAttachment(
    accountId: String,
    attachmentId: String,
    serverId: String,
    url: String?,
    thumbUrl: String?,
  ): Int =
    update("UPDATE attachments SET serverId = ?, url = ?, thumbUrl = ?, state = 'complete' WHERE accountId = ? AND localId = ? AND state = 'queued' AND serverId IS NULL") {
      it.bindText(1, serverId)
      it.bindNullableText(2, url)
      it.bindNullableText(3, thumbUrl)
      it.bindText(4, accountId)
      it.bindText(5, attachmentId)
    }

  /**
   * Moves only from 'queued'; a completed attachment gives 0 and stays complete.
   */
  protected override suspend fun failPhotoAttachment(accountId: String, attachmentId: String): Int =
    update("UPDATE attachments SET state = 'failed' WHERE accountId = ? AND localId = ? AND state = 'queued'") {
      it.bindText(1, accountId)
      it.bindText(2, attachmentId)
    }

  // ---- Outbox ---------------------------------------------------------------------------------

  public override suspend fun getOutbox(accountId: String, requestId: String): OutboxEntity? =
    query("SELECT * FROM outbox WHERE accountId = ? AND requestId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, requestId)
    }, ::readOutbox).firstOrNull()

  // The oldest queued operation whose next attempt is due by [now].
  public override suspend fun nextQueued(accountId: String, now: Long): OutboxEntity? =
    query("SELECT * FROM outbox WHERE accountId = ? AND state = 'queued' AND nextAttemptAt <= ? ORDER BY createdAt, requestId LIMIT 1", {
      // Example: A created at 100 with nextAttemptAt 500 and B created at 90 with nextAttemptAt
      // 900; at now = 600 only A is due, so A is returned even though B is older.
      it.bindText(1, accountId)
      it.bindLong(2, now)
    }, ::readOutbox).firstOrNull()

  /**
   * Every unknown operation of the account, oldest first, with requestId breaking ties.
   */
  public override suspend fun unknownOperations(accountId: String): List<OutboxEntity> =
    query("SELECT * FROM outbox WHERE accountId = ? AND state = 'unknown' ORDER BY createdAt, requestId", {
      it.bindText(1, accountId)
    }, ::readOutbox)

  // The waiting operation whose user message carries this upload's attachment.
  public override suspend fun waitingForPhoto(accountId: String, clientUploadId: String): OutboxEntity? =
    query("SELECT * FROM outbox WHERE accountId = ?1 AND state = 'waiting_photo' AND userMessageLocalId IN (SELECT messageLocalId FROM attachments WHERE accountId = ?1 AND localId IN (SELECT attachmentLocalId FROM photo_uploads WHERE accountId = ?1 AND clientUploadId = ?2)) ORDER BY createdAt, requestId LIMIT 1", {
      // Walks upload to attachment to message: clientUploadId picks the upload, its
      // attachmentLocalId the attachment, and that attachment's messageLocalId must be the
      // operation's userMessageLocalId. ?1 is reused at each level so no row of another account
      // joins in.
      it.bindText(1, accountId)
      it.bindText(2, clientUploadId)
    }, ::readOutbox).firstOrNull()

  /**
   * Counts every row whose state is outside FINAL_OUTBOX: queued, waiting_photo, submitting,
   * unknown or any other value. Example: rows in queued, unknown and succeeded count 2.
   */
  public override suspend fun activeOperations(accountId: String, chatId: String): Int =
    query("SELECT COUNT(*) FROM outbox WHERE accountId = ? AND chatLocalId = ? AND state NOT IN $FINAL_OUTBOX", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readCount)

  /**
   * The same SQL as activeOperations, reachable only from ChatDao's own bodies.
   */
  protected override suspend fun unfinishedOutboxCount(accountId: String, chatId: String): Int =
    query("SELECT COUNT(*) FROM outbox WHERE accountId = ? AND chatLocalId = ? AND state NOT IN $FINAL_OUTBOX", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readCount)

  // 1 when no other operation of the account names either of this operation's messages.
  protected override suspend fun exclusivelyOwned(accountId: String, requestId: String): Int =
    query("SELECT COUNT(*) FROM outbox WHERE accountId = ?1 AND requestId = ?2 AND userMessageLocalId != assistantMessageLocalId AND NOT EXISTS ($SHARING_OPERATION)", {
      // COUNT is 0 when the row is missing, when its two message ids are equal, or when
      // SHARING_OPERATION finds another request naming either message; inside SHARING_OPERATION,
      // outbox refers to this row.
      it.bindText(1, accountId)
      it.bindText(2, requestId)
    }, ::readCount)

  // The claim moves the row to submitting and counts the attempt; nothing else of it changes.
  public override suspend fun claimQueued(accountId: String, requestId: String, expectedPayload: String): Int =
    update("UPDATE outbox SET state = 'submitting', attempts = attempts + 1 WHERE accountId = ? AND requestId = ? AND state = 'queued' AND payloadJson = ?") {
      // Compare-and-set on both state and payload: if payloadJson was rewritten after the caller
      // read it, the claim returns 0. Of two racing claims only the first gets 1, because the
      // second no longer sees 'queued'.
      it.bindText(1, accountId)
      it.bindText(2, requestId)
      it.bindText(3, expectedPayload)
    }

  /**
   * The same claim with no payload check; it still moves only a row that is in 'queued'.
   */
  public override suspend fun claimQueued(accountId: String, requestId: String): Int =
    update("UPDATE outbox SET state = 'submitting', attempts = attempts + 1 WHERE accountId = ? AND requestId = ? AND state = 'queued'") {
      it.bindText(1, accountId)
      it.bindText(2, requestId)
    }

  /**
   * Moves the row only from [expectedState]. Example: expected 'submitting' while the row is
   * already 'unknown' gives 0 and nothing changes.
   */
  public override suspend fun transitionOutbox(accountId: String, requestId: String, expectedState: String, state: String): Int =
    update("UPDATE outbox SET state = ? WHERE accountId = ? AND requestId = ? AND state = ?") {
      it.bindText(1, state)
      it.bindText(2, accountId)
      it.bindText(3, requestId)
      it.bindText(4, expectedState)
    }

  // A claim left in submitting by an earlier process has an outcome only the server knows.
  public override suspend fun markInterruptedUnknown(accountId: String): Int =
    update("UPDATE outbox SET state = 'unknown' WHERE accountId = ? AND state = 'submitting'") {
      // Moves all of the account's submitting rows at once; the count says how many claims were
      // cut off.
      it.bindText(1, accountId)
    }

  // The assistant replies of unknown operations that were still pending, as markOperationUnknown does.
  public override suspend fun markInterruptedMessages(accountId: String) {
    // Selects through outbox rows in 'unknown', so it has to run after markInterruptedUnknown to
    // reach the rows that call just moved. User messages are untouched; only assistant rows in
    // queued, submitting or streaming change.
    update("UPDATE messages SET status = 'unknown' WHERE accountId = ?1 AND role = 'assistant' AND moderated = 0 AND status IN ('queued', 'submitting', 'streaming') AND localId IN (SELECT assistantMessageLocalId FROM outbox WHERE accountId = ?1 AND state = 'unknown')") {
      it.bindText(1, accountId)
    }
  }

  // A queued row that was already claimed once may have reached the server: never resend it.
  protected override suspend fun quarantinePreviouslyAttempted(accountId: String): Int =
    update("UPDATE outbox SET state = 'unknown' WHERE accountId = ? AND state = 'queued' AND attempts > 0") {
      // Example: a row back in 'queued' with attempts = 1 becomes 'unknown'; one with attempts = 0
      // stays queued and may still be claimed.
      it.bindText(1, accountId)
    }

  // Both unclaimed states: a photo send that still waits for its upload is stopped too.
  protected override suspend fun stopQueuedOperations(accountId: String, chatId: String): Int =
    update("UPDATE outbox SET state = 'stopped' WHERE accountId = ? AND chatLocalId = ? AND state IN ('queued', 'waiting_photo')") {
      // Returns how many operations were stopped; final, submitting and unknown rows keep their
      // state.
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }

  /**
   * Reads outbox rows in 'stopped', so it must follow stopQueuedOperations; it also reaches
   * still-queued messages of operations stopped earlier. A message past 'queued', or one that is
   * held, keeps its status.
   */
  protected override suspend fun stopQueuedMessages(accountId: String, chatId: String): Int =
    update("UPDATE messages SET status = 'stopped' WHERE accountId = ?1 AND chatLocalId = ?2 AND status = 'queued' AND moderated = 0 AND localId IN (SELECT userMessageLocalId FROM outbox WHERE accountId = ?1 AND chatLocalId = ?2 AND state = 'stopped' UNION SELECT assistantMessageLocalId FROM outbox WHERE accountId = ?1 AND chatLocalId = ?2 AND state = 'stopped')") {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }

  /**
   * Fails only a row still in waiting_photo; a released or finished operation gives 0.
   */
  protected override suspend fun failWaitingPhoto(accountId: String, requestId: String): Int =
    update("UPDATE outbox SET state = 'failed' WHERE accountId = ? AND requestId = ? AND state = 'waiting_photo'") {
      it.bindText(1, accountId)
      it.bindText(2, requestId)
    }

  // Writes the payload that names the uploaded photo and releases the operation to the queue.
  protected override suspend fun freezePhotoPayload(accountId: String, requestId: String, template: String, payload: String): Int =
    update("UPDATE outbox SET payloadJson = ?, state = 'queued' WHERE accountId = ? AND requestId = ? AND state = 'waiting_photo' AND attempts = 0 AND payloadJson = ?") {
      // Compare-and-set on state, attempts = 0 and the old payload [template]: it returns 0 and
      // writes nothing if the row was already released, was claimed before, or carries a different
      // payload.
      it.bindText(1, payload)
      it.bindText(2, accountId)
      it.bindText(3, requestId)
      it.bindText(4, template)
    }

  /**
   * Removes the chat's rows in every state, final or not; it matches chatLocalId directly, so it
   * does not need the chat's messages to exist.
   */
  protected override suspend fun deleteChatOutbox(accountId: String, chatId: String): Int =
    update("DELETE FROM outbox WHERE accountId = ? AND chatLocalId = ?") {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }

  // ---- Quarantine of unclaimed work (each messages step runs before its operations step) -------

  protected override suspend fun failModeratedHistoryMessages(accountId: String): Int =
    failOperationMessages("state IN $UNCLAIMED AND chatLocalId IN ($MODERATED_CHATS)", accountId)

  /**
   * Runs after failModeratedHistoryMessages: that step finds operations by state IN UNCLAIMED, and
   * once this one marks them failed the messages step would match none.
   */
  protected override suspend fun failModeratedHistoryOperations(accountId: String): Int =
    failOperations("state IN $UNCLAIMED AND chatLocalId IN ($MODERATED_CHATS)", accountId)

  /**
   * An operation is invalid when VALID_OWNER finds no chat holding both its queued user message
   * and its queued assistant reply, for example when the reply is already 'failed'.
   */
  protected override suspend fun failInvalidOperationMessages(accountId: String): Int =
    failOperationMessages("state IN $UNCLAIMED AND NOT EXISTS ($VALID_OWNER)", accountId)

  /**
   * The operations half of the same condition, to run after the messages step above for the reason
   * given on the moderated pair.
   */
  protected override suspend fun failInvalidOperations(accountId: String): Int =
    failOperations("state IN $UNCLAIMED AND NOT EXISTS ($VALID_OWNER)", accountId)

  /**
   * Fails each unclaimed operation that shares a message with another request; there is no
   * messages step for this case, so the shared messages keep their status.
   */
  protected override suspend fun failSharedOperations(accountId: String): Int =
    failOperations("state IN $UNCLAIMED AND EXISTS ($SHARING_OPERATION)", accountId)

  /**
   * Only waiting_photo operations: those whose user message has no queued attachment with an
   * upload in queued, creating or uploading.
   */
  protected override suspend fun failMessagesWithoutPhoto(accountId: String): Int =
    failOperationMessages("state = 'waiting_photo' AND NOT EXISTS ($PENDING_PHOTO)", accountId)

  protected override suspend fun failOperationsWithoutPhoto(accountId: String): Int =
    failOperations("state = 'waiting_photo' AND NOT EXISTS ($PENDING_PHOTO)", accountId)

  // A photo attachment still to be uploaded must have a file and no server data, be an image and
  // belong to a queued user message.
  protected override suspend fun failInvalidPhotoAttachments(accountId: String): Int =
    update("UPDATE attachments SET state = 'failed' WHERE accountId = ?1 AND state = 'queued' AND (localPath IS NULL OR serverId IS NOT NULL OR url IS NOT NULL OR thumbUrl IS NOT NULL OR size <= 0 OR mimeType NOT LIKE 'image/%' OR NOT EXISTS (SELECT 1 FROM messages m WHERE m.accountId = ?1 AND m.localId = attachments.messageLocalId AND m.role = 'user' AND m.status = 'queued' AND m.moderated = 0))") {
      // Example: a queued attachment with mimeType 'application/pdf', size 0 or a serverId already
      // set fails; so does one whose message is no longer a queued, unmoderated user message.
      it.bindText(1, accountId)
    }

  protected override suspend fun failAttachmentsWithoutUpload(accountId: String): Int =
    update("UPDATE attachments SET state = 'failed' WHERE accountId = ?1 AND state = 'queued' AND NOT EXISTS (SELECT 1 FROM photo_uploads p WHERE p.accountId = ?1 AND p.attachmentLocalId = attachments.localId AND p.state IN $PENDING_UPLOAD)") {
      // A queued attachment fails when no upload in queued, creating or uploading points at it; a
      // finished or failed upload counts as none.
      it.bindText(1, accountId)
    }

  // A pending upload whose attachment no waiting operation still waits for.
  protected override suspend fun failOrphanPhotoUploads(accountId: String): Int =
    update("UPDATE photo_uploads SET state = 'failed' WHERE accountId = ?1 AND state IN $PENDING_UPLOAD AND NOT EXISTS (SELECT 1 FROM attachments a JOIN outbox o ON o.accountId = a.accountId AND o.userMessageLocalId = a.messageLocalId WHERE a.accountId = ?1 AND a.localId = photo_uploads.attachmentLocalId AND a.state = 'queued' AND o.state = 'waiting_photo')") {
      // The join ties the attachment to an outbox row through the user message; the upload stays
      // pending only while that attachment is queued and that operation is still in waiting_photo.
      it.bindText(1, accountId)
    }

  // ---- Photo uploads --------------------------------------------------------------------------

  public override suspend fun getPhotoUpload(accountId: String, clientUploadId: String): PhotoUploadEntity? =
    query("SELECT * FROM photo_uploads WHERE accountId = ? AND clientUploadId = ?", {
      it.bindText(1, accountId)
      it.bindText(2, clientUploadId)
    }, ::readPhotoUploads).firstOrNull()

  /**
   * Across all chats of the account, oldest first, with clientUploadId breaking ties.
   */
  public override suspend fun pendingPhotoUploads(accountId: String): List<PhotoUploadEntity> =
    query("SELECT * FROM photo_uploads WHERE accountId = ? AND state IN $PENDING_UPLOAD ORDER BY createdAt, clientUploadId", {
      it.bindText(1, accountId)
    }, ::readPhotoUploads)

  /**
   * Watches three tables because the filter reaches the chat through attachments and messages in
   * CHAT_ATTACHMENTS, so a change in either refreshes the list.
   */
  public override fun observeChatPhotoUploads(accountId: String, chatId: String): Flow<List<PhotoUploadEntity>> =
    observe(arrayOf("photo_uploads", "attachments", "messages"), "SELECT * FROM photo_uploads WHERE accountId = ?1 AND attachmentLocalId IN ($CHAT_ATTACHMENTS) ORDER BY createdAt, clientUploadId", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readPhotoUploads)

  /**
   * Counts the chat's uploads still in queued, creating or uploading, found through its
   * attachments.
   */
  protected override suspend fun unfinishedUploadCount(accountId: String, chatId: String): Int =
    query("SELECT COUNT(*) FROM photo_uploads WHERE accountId = ?1 AND state IN $PENDING_UPLOAD AND attachmentLocalId IN ($CHAT_ATTACHMENTS)", {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }, ::readCount)

  /**
   * Finds the uploads through the chat's attachments and messages, so it must run while those rows
   * exist, before deleteChat's cascade removes them.
   */
  protected override suspend fun deleteChatUploads(accountId: String, chatId: String): Int =
    update("DELETE FROM photo_uploads WHERE accountId = ?1 AND attachmentLocalId IN ($CHAT_ATTACHMENTS)") {
      it.bindText(1, accountId)
      it.bindText(2, chatId)
    }

  /**
   * offset is quoted with backticks because OFFSET is an SQL keyword. Compare-and-set on state:
   * expected 'uploading' while the upload is already 'failed' gives 0 and keeps the stored session
   * and offset.
   */
  protected override suspend fun updatePhotoProgress(
    accountId: String,
    clientUploadId: String,
    expectedState: String,
    sessionId: String?,
    offset: Long,
    state: String,
  ): Int =
    update("UPDATE photo_uploads SET sessionId = ?, `offset` = ?, state = ? WHERE accountId = ? AND clientUploadId = ? AND state = ?") {
      it.bindNullableText(1, sessionId)
      it.bindLong(2, offset)
      it.bindText(3, state)
      it.bindText(4, accountId)
      it.bindText(5, clientUploadId)
      it.bindText(6, expectedState)
    }

  /**
   * Has no state condition: the four retry columns are written whatever state the upload is in,
   * and paused is stored as 0 or 1.
   */
  protected override suspend fun updatePhotoRetry(
    accountId: String,
    clientUploadId: String,
    attempts: Int,
    paused: Boolean,
    highWater: Long,
    notBefore: Long,
  ): Int =
    update("UPDATE photo_uploads SET retryAttempts = ?, retryPaused = ?, retryHighWaterOffset = ?, retryNotBefore = ? WHERE accountId = ? AND clientUploadId = ?") {
      it.bindLong(1, attempts.toLong())
      it.bindLong(2, if (paused) 1L else 0L)
      it.bindLong(3, highWater)
      it.bindLong(4, notBefore)
      it.bindText(5, accountId)
      it.bindText(6, clientUploadId)
    }

  // ---- Models and preferences -----------------------------------------------------------------

  public override suspend fun getModels(accountId: String): List<ModelEntity> =
    query("SELECT * FROM models WHERE accountId = ? ORDER BY displayRank, id", {
      it.bindText(1, accountId)
    }, ::readModels)

  /**
   * Same query as getModels, re-run whenever the models table changes; models with equal
   * displayRank fall back to id order.
   */
  public override fun observeModels(accountId: String): Flow<List<ModelEntity>> =
    observe(arrayOf("models"), "SELECT * FROM models WHERE accountId = ? ORDER BY displayRank, id", {
      it.bindText(1, accountId)
    }, ::readModels)

  /**
   * Clears every cached model of the account and reports no count.
   */
  public override suspend fun deleteModels(accountId: String) {
    update("DELETE FROM models WHERE accountId = ?") {
      it.bindText(1, accountId)
    }
  }

  /**
   * firstOrNull returns the first row, or null when the account has no preferences row.
   */
  public override suspend fun getPreferences(accountId: String): AccountPreferencesEntity? =
    query("SELECT * FROM account_preferences WHERE accountId = ?", {
      it.bindText(1, accountId)
    }, ::readPreferences).firstOrNull()

  /**
   * Emits null while the account has no preferences row, and the row as soon as one appears or
   * changes.
   */
  public override fun observePreferences(accountId: String): Flow<AccountPreferencesEntity?> =
    observe(arrayOf("account_preferences"), "SELECT * FROM account_preferences WHERE accountId = ?", {
      it.bindText(1, accountId)
    }) { readPreferences(it).firstOrNull() }

  /**
   * Returns 0 when the account has no preferences row yet; nothing is inserted here.
   */
  protected override suspend fun updateReasoningLevel(accountId: String, level: String): Int =
    update("UPDATE account_preferences SET reasoningLevel = ? WHERE accountId = ?") {
      it.bindText(1, level)
      it.bindText(2, accountId)
    }

  /**
   * Same rule as updateReasoningLevel: with no preferences row the count is 0 and no row is
   * created.
   */
  protected override suspend fun updateLastChat(accountId: String, chatId: String): Int =
    update("UPDATE account_preferences SET lastChatLocalId = ? WHERE accountId = ?") {
      it.bindText(1, chatId)
      it.bindText(2, accountId)
    }

  // ---- @Transaction members: ChatDao's body inside one transaction ------------------------------

  internal override suspend fun adoptPhotoReceipt(upload: PhotoUploadEntity, sessionId: String, offset: Long): Boolean = performInTransactionSuspending(__db) {
    // Every member in this section runs ChatDao's own body through performInTransactionSuspending,
    // so the statements that body issues commit together, or none of them do if it throws.
    super.adoptPhotoReceipt(upload, sessionId, offset)
  }

  public override suspend fun completePhotoUpload(entity: PhotoUploadEntity, serverId: String, url: String?, thumbUrl: String?): Boolean = performInTransactionSuspending(__db) {
    super.completePhotoUpload(entity, serverId, url, thumbUrl)
  }

  public override suspend fun enqueueMessage(userMessage: MessageEntity, assistantMessage: MessageEntity, outbox: OutboxEntity): Unit = performInTransactionSuspending(__db) {
    super.enqueueMessage(userMessage, assistantMessage, outbox)
  }

  public override suspend fun enqueuePhotoMessage(userMessage: MessageEntity, assistantMessage: MessageEntity, outbox: OutboxEntity, attachment: AttachmentEntity, photoUpload: PhotoUploadEntity): Unit = performInTransactionSuspending(__db) {
    super.enqueuePhotoMessage(userMessage, assistantMessage, outbox, attachment, photoUpload)
  }

  public override suspend fun enqueueUploadedPhotoMessage(userMessage: MessageEntity, assistantMessage: MessageEntity, outbox: OutboxEntity, attachment: AttachmentEntity): Unit = performInTransactionSuspending(__db) {
    super.enqueueUploadedPhotoMessage(userMessage, assistantMessage, outbox, attachment)
  }

  public override suspend fun failPhotoUpload(entity: PhotoUploadEntity, reason: String): Boolean = performInTransactionSuspending(__db) {
    super.failPhotoUpload(entity, reason)
  }

  public override suspend fun finishOperation(entity: OutboxEntity, message: MessageEntity, state: String): Unit = performInTransactionSuspending(__db) {
    super.finishOperation(entity, message, state)
  }

  public override suspend fun finishStoppedOperation(operation: OutboxEntity, content: String, reasoning: String?): Boolean = performInTransactionSuspending(__db) {
    super.finishStoppedOperation(operation, content, reasoning)
  }

  public override suspend fun markOperationUnknown(operation: OutboxEntity, content: String?): Unit = performInTransactionSuspending(__db) {
    super.markOperationUnknown(operation, content)
  }

  /**
   * One transaction spans the whole body, so a failure part-way keeps none of its writes and each
   * step sees the writes of the steps before it.
   */
  public override suspend fun quarantineInvalidWork(accountId: String): Int = performInTransactionSuspending(__db) {
    super.quarantineInvalidWork(accountId)
  }

  public override suspend fun recordAcknowledgement(op: OutboxEntity, chat: ChatEntity, userMessage: MessageEntity): Unit = performInTransactionSuspending(__db) {
    super.recordAcknowledgement(op, chat, userMessage)
  }

  public override suspend fun recoverInterrupted(accountId: String): Unit = performInTransactionSuspending(__db) {
    super.recoverInterrupted(accountId)
  }

  public override suspend fun recoverOperation(
    entity: OutboxEntity,
    chatServerId: String,
    userServerId: String,
    assistantServerId: String,
    content: String,
    status: String,
    error: String?,
  ): Boolean = performInTransactionSuspending(__db) {
    super.recoverOperation(entity, chatServerId, userServerId, assistantServerId, content, status, error)
  }

  public override suspend fun rejectInvalidQueued(entity: OutboxEntity): Boolean = performInTransactionSuspending(__db) {
    super.rejectInvalidQueued(entity)
  }

  public override suspend fun rememberLastChat(accountId: String, chatId: String): Boolean = performInTransactionSuspending(__db) {
    super.rememberLastChat(accountId, chatId)
  }

  public override suspend fun replaceModels(accountId: String, models: List<ModelEntity>): Unit = performInTransactionSuspending(__db) {
    super.replaceModels(accountId, models)
  }

  public override suspend fun savePhotoProgress(upload: PhotoUploadEntity, update: PhotoUploadEntity): Boolean = performInTransactionSuspending(__db) {
    super.savePhotoProgress(upload, update)
  }

  public override suspend fun setReasoningLevel(accountId: String, level: String): Boolean = performInTransactionSuspending(__db) {
    super.setReasoningLevel(accountId, level)
  }

  public override suspend fun stopQueuedChat(accountId: String, chatId: String): Boolean = performInTransactionSuspending(__db) {
    super.stopQueuedChat(accountId, chatId)
  }

  public override suspend fun updateOperationStream(operation: OutboxEntity, content: String, reasoning: String?): Boolean = performInTransactionSuspending(__db) {
    super.updateOperationStream(operation, content, reasoning)
  }

  // ---- Statements and row readers -------------------------------------------------------------

  // Marks failed the queued, unmoderated messages of the unclaimed operations that [operations]
  // selects (a condition on outbox, with ?1 as the accountId).
  private suspend fun failOperationMessages(operations: String, accountId: String): Int =
    update("UPDATE messages SET status = 'failed' WHERE accountId = ?1 AND status = 'queued' AND moderated = 0 AND localId IN (SELECT userMessageLocalId FROM outbox WHERE accountId = ?1 AND $operations UNION SELECT assistantMessageLocalId FROM outbox WHERE accountId = ?1 AND $operations)") {
      // [operations] is pasted into the SQL text, not bound, so it has to be a fixed condition on
      // outbox that uses only ?1. The UNION reaches both the user and the assistant message of
      // each matching operation.
      it.bindText(1, accountId)
    }

  /**
   * Applies the same pasted condition to the outbox rows themselves; it adds no state check of its
   * own, so [operations] carries it, as each caller here does.
   */
  private suspend fun failOperations(operations: String, accountId: String): Int =
    update("UPDATE outbox SET state = 'failed' WHERE accountId = ?1 AND $operations") {
      it.bindText(1, accountId)
    }

  /**
   * A single step runs an UPDATE or DELETE to completion; getTotalChangedRows then reads the rows
   * changed by that last statement on the same connection, inside the same transaction. use closes
   * the statement even when bind or step throws.
   */
  private suspend fun update(_sql: String, bind: (SQLiteStatement) -> Unit): Int = performSuspending(__db, false, true) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      bind(_stmt)
      _stmt.step()
    }
    getTotalChangedRows(_connection)
  }

  /**
   * Read-only and outside a transaction. read gets the statement before its first row and steps
   * through it itself.
   */
  private suspend fun <T> query(_sql: String, bind: (SQLiteStatement) -> Unit, read: (SQLiteStatement) -> T): T = performSuspending(__db, true, false) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      bind(_stmt)
      read(_stmt)
    }
  }

  /**
   * createFlow runs the block when collected and again whenever Room reports a change to a table
   * in [tables]; a table read only in a subquery has to be listed too, or its changes would not
   * refresh the flow.
   */
  private fun <T> observe(tables: Array<String>, _sql: String, bind: (SQLiteStatement) -> Unit, read: (SQLiteStatement) -> T): Flow<T> = createFlow(__db, false, tables) { _connection ->
    _connection.prepare(_sql).use { _stmt ->
      bind(_stmt)
      read(_stmt)
    }
  }

  /**
   * Lets nullable columns take SQL NULL instead of text; non-null values go through bindText as
   * usual.
   */
  private fun SQLiteStatement.bindNullableText(index: Int, value: String?) {
    if (value == null) {
      bindNull(index)
    } else {
      bindText(index, value)
    }
  }

  /**
   * Checks isNull first so an SQL NULL comes back as Kotlin null rather than through getText.
   */
  private fun SQLiteStatement.getNullableText(index: Int): String? = if (isNull(index)) null else getText(index)

  /**
   * COUNT(*) yields one row, so the 0 branch only covers a statement that returns none; the long
   * result is narrowed to Int.
   */
  private fun readCount(_stmt: SQLiteStatement): Int = if (_stmt.step()) _stmt.getLong(0).toInt() else 0

  /**
   * Column indexes are looked up by name once, before the loop, so SELECT * works in any column
   * order; getColumnIndexOrThrow throws if a column is missing. Integer flags map nonzero to true.
   */
  private fun readChats(_stmt: SQLiteStatement): List<ChatEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
    val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
    val _cursorIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
    val _cursorIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
    val _cursorIndexOfPinned: Int = getColumnIndexOrThrow(_stmt, "pinned")
    val _cursorIndexOfHistoryCursor: Int = getColumnIndexOrThrow(_stmt, "historyCursor")
    val _cursorIndexOfModerated: Int = getColumnIndexOrThrow(_stmt, "moderated")
    val _cursorIndexOfHistoryComplete: Int = getColumnIndexOrThrow(_stmt, "historyComplete")
    val _result: MutableList<ChatEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ChatEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        localId = _stmt.getText(_cursorIndexOfLocalId),
        serverId = _stmt.getNullableText(_cursorIndexOfServerId),
        title = _stmt.getText(_cursorIndexOfTitle),
        updatedAt = _stmt.getLong(_cursorIndexOfUpdatedAt),
        pinned = _stmt.getLong(_cursorIndexOfPinned).toInt() != 0,
        historyCursor = _stmt.getNullableText(_cursorIndexOfHistoryCursor),
        moderated = _stmt.getLong(_cursorIndexOfModerated).toInt() != 0,
        historyComplete = _stmt.getLong(_cursorIndexOfHistoryComplete).toInt() != 0,
      ))
    }
    return _result
  }

  /**
   * role, content, status and diagramsJson are read as non-null text; serverId, model, error,
   * rating and reasoning go through getNullableText.
   */
  private fun readMessages(_stmt: SQLiteStatement): List<MessageEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
    val _cursorIndexOfChatLocalId: Int = getColumnIndexOrThrow(_stmt, "chatLocalId")
    val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
    val _cursorIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _cursorIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
    val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cursorIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
    val _cursorIndexOfModel: Int = getColumnIndexOrThrow(_stmt, "model")
    val _cursorIndexOfError: Int = getColumnIndexOrThrow(_stmt, "error")
    val _cursorIndexOfModerated: Int = getColumnIndexOrThrow(_stmt, "moderated")
    val _cursorIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
    val _cursorIndexOfReasoning: Int = getColumnIndexOrThrow(_stmt, "reasoning")
    val _cursorIndexOfDiagramsJson: Int = getColumnIndexOrThrow(_stmt, "diagramsJson")
    val _result: MutableList<MessageEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(MessageEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        localId = _stmt.getText(_cursorIndexOfLocalId),
        chatLocalId = _stmt.getText(_cursorIndexOfChatLocalId),
        serverId = _stmt.getNullableText(_cursorIndexOfServerId),
        role = _stmt.getText(_cursorIndexOfRole),
        content = _stmt.getText(_cursorIndexOfContent),
        createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
        status = _stmt.getText(_cursorIndexOfStatus),
        model = _stmt.getNullableText(_cursorIndexOfModel),
        error = _stmt.getNullableText(_cursorIndexOfError),
        moderated = _stmt.getLong(_cursorIndexOfModerated).toInt() != 0,
        rating = _stmt.getNullableText(_cursorIndexOfRating),
        reasoning = _stmt.getNullableText(_cursorIndexOfReasoning),
        diagramsJson = _stmt.getText(_cursorIndexOfDiagramsJson),
      ))
    }
    return _result
  }

  /**
   * size is read as a long; serverId, localPath, url and thumbUrl may be NULL and come back as
   * null.
   */
  private fun readAttachments(_stmt: SQLiteStatement): List<AttachmentEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfLocalId: Int = getColumnIndexOrThrow(_stmt, "localId")
    val _cursorIndexOfMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "messageLocalId")
    val _cursorIndexOfServerId: Int = getColumnIndexOrThrow(_stmt, "serverId")
    val _cursorIndexOfLocalPath: Int = getColumnIndexOrThrow(_stmt, "localPath")
    val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _cursorIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
    val _cursorIndexOfUrl: Int = getColumnIndexOrThrow(_stmt, "url")
    val _cursorIndexOfThumbUrl: Int = getColumnIndexOrThrow(_stmt, "thumbUrl")
    val _cursorIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _result: MutableList<AttachmentEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(AttachmentEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        localId = _stmt.getText(_cursorIndexOfLocalId),
        messageLocalId = _stmt.getText(_cursorIndexOfMessageLocalId),
        serverId = _stmt.getNullableText(_cursorIndexOfServerId),
        localPath = _stmt.getNullableText(_cursorIndexOfLocalPath),
        mimeType = _stmt.getText(_cursorIndexOfMimeType),
        size = _stmt.getLong(_cursorIndexOfSize),
        url = _stmt.getNullableText(_cursorIndexOfUrl),
        thumbUrl = _stmt.getNullableText(_cursorIndexOfThumbUrl),
        state = _stmt.getText(_cursorIndexOfState),
      ))
    }
    return _result
  }

  /**
   * attempts is stored as an integer and narrowed to Int; nextAttemptAt and createdAt stay longs.
   */
  private fun readOutbox(_stmt: SQLiteStatement): List<OutboxEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfRequestId: Int = getColumnIndexOrThrow(_stmt, "requestId")
    val _cursorIndexOfChatLocalId: Int = getColumnIndexOrThrow(_stmt, "chatLocalId")
    val _cursorIndexOfUserMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "userMessageLocalId")
    val _cursorIndexOfAssistantMessageLocalId: Int = getColumnIndexOrThrow(_stmt, "assistantMessageLocalId")
    val _cursorIndexOfPayloadJson: Int = getColumnIndexOrThrow(_stmt, "payloadJson")
    val _cursorIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cursorIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
    val _cursorIndexOfNextAttemptAt: Int = getColumnIndexOrThrow(_stmt, "nextAttemptAt")
    val _result: MutableList<OutboxEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(OutboxEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        requestId = _stmt.getText(_cursorIndexOfRequestId),
        chatLocalId = _stmt.getText(_cursorIndexOfChatLocalId),
        userMessageLocalId = _stmt.getText(_cursorIndexOfUserMessageLocalId),
        assistantMessageLocalId = _stmt.getText(_cursorIndexOfAssistantMessageLocalId),
        payloadJson = _stmt.getText(_cursorIndexOfPayloadJson),
        state = _stmt.getText(_cursorIndexOfState),
        createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
        attempts = _stmt.getLong(_cursorIndexOfAttempts).toInt(),
        nextAttemptAt = _stmt.getLong(_cursorIndexOfNextAttemptAt),
      ))
    }
    return _result
  }

  /**
   * retryPaused maps nonzero to true and retryAttempts is narrowed to Int; offset is looked up by
   * plain name, since quoting matters only in SQL text.
   */
  private fun readPhotoUploads(_stmt: SQLiteStatement): List<PhotoUploadEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfClientUploadId: Int = getColumnIndexOrThrow(_stmt, "clientUploadId")
    val _cursorIndexOfAttachmentLocalId: Int = getColumnIndexOrThrow(_stmt, "attachmentLocalId")
    val _cursorIndexOfFilePath: Int = getColumnIndexOrThrow(_stmt, "filePath")
    val _cursorIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
    val _cursorIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
    val _cursorIndexOfMimeType: Int = getColumnIndexOrThrow(_stmt, "mimeType")
    val _cursorIndexOfSessionId: Int = getColumnIndexOrThrow(_stmt, "sessionId")
    val _cursorIndexOfOffset: Int = getColumnIndexOrThrow(_stmt, "offset")
    val _cursorIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
    val _cursorIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
    val _cursorIndexOfRetryAttempts: Int = getColumnIndexOrThrow(_stmt, "retryAttempts")
    val _cursorIndexOfRetryHighWaterOffset: Int = getColumnIndexOrThrow(_stmt, "retryHighWaterOffset")
    val _cursorIndexOfRetryPaused: Int = getColumnIndexOrThrow(_stmt, "retryPaused")
    val _cursorIndexOfRetryNotBefore: Int = getColumnIndexOrThrow(_stmt, "retryNotBefore")
    val _result: MutableList<PhotoUploadEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(PhotoUploadEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        clientUploadId = _stmt.getText(_cursorIndexOfClientUploadId),
        attachmentLocalId = _stmt.getText(_cursorIndexOfAttachmentLocalId),
        filePath = _stmt.getText(_cursorIndexOfFilePath),
        sha256 = _stmt.getText(_cursorIndexOfSha256),
        size = _stmt.getLong(_cursorIndexOfSize),
        mimeType = _stmt.getText(_cursorIndexOfMimeType),
        sessionId = _stmt.getNullableText(_cursorIndexOfSessionId),
        offset = _stmt.getLong(_cursorIndexOfOffset),
        createdAt = _stmt.getLong(_cursorIndexOfCreatedAt),
        state = _stmt.getText(_cursorIndexOfState),
        retryAttempts = _stmt.getLong(_cursorIndexOfRetryAttempts).toInt(),
        retryHighWaterOffset = _stmt.getLong(_cursorIndexOfRetryHighWaterOffset),
        retryPaused = _stmt.getLong(_cursorIndexOfRetryPaused).toInt() != 0,
        retryNotBefore = _stmt.getLong(_cursorIndexOfRetryNotBefore),
      ))
    }
    return _result
  }

  /**
   * The prices are checked with isNull before getDouble, since SQLite would otherwise read NULL as
   * 0.0 and a missing price would look like a price of zero.
   */
  private fun readModels(_stmt: SQLiteStatement): List<ModelEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _cursorIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
    val _cursorIndexOfAvailable: Int = getColumnIndexOrThrow(_stmt, "available")
    val _cursorIndexOfModelType: Int = getColumnIndexOrThrow(_stmt, "modelType")
    val _cursorIndexOfPriceInput: Int = getColumnIndexOrThrow(_stmt, "priceInput")
    val _cursorIndexOfPriceOutput: Int = getColumnIndexOrThrow(_stmt, "priceOutput")
    val _cursorIndexOfDisplayRank: Int = getColumnIndexOrThrow(_stmt, "displayRank")
    val _cursorIndexOfCachedAt: Int = getColumnIndexOrThrow(_stmt, "cachedAt")
    val _cursorIndexOfDisplayIcon: Int = getColumnIndexOrThrow(_stmt, "displayIcon")
    val _cursorIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
    val _cursorIndexOfReasoningLevels: Int = getColumnIndexOrThrow(_stmt, "reasoningLevels")
    val _cursorIndexOfRequiredTier: Int = getColumnIndexOrThrow(_stmt, "requiredTier")
    val _result: MutableList<ModelEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(ModelEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        id = _stmt.getText(_cursorIndexOfId),
        displayName = _stmt.getText(_cursorIndexOfDisplayName),
        available = _stmt.getLong(_cursorIndexOfAvailable).toInt() != 0,
        modelType = _stmt.getText(_cursorIndexOfModelType),
        priceInput = if (_stmt.isNull(_cursorIndexOfPriceInput)) null else _stmt.getDouble(_cursorIndexOfPriceInput),
        priceOutput = if (_stmt.isNull(_cursorIndexOfPriceOutput)) null else _stmt.getDouble(_cursorIndexOfPriceOutput),
        displayRank = _stmt.getLong(_cursorIndexOfDisplayRank).toInt(),
        cachedAt = _stmt.getLong(_cursorIndexOfCachedAt),
        displayIcon = _stmt.getNullableText(_cursorIndexOfDisplayIcon),
        company = _stmt.getNullableText(_cursorIndexOfCompany),
        reasoningLevels = _stmt.getText(_cursorIndexOfReasoningLevels),
        requiredTier = _stmt.getNullableText(_cursorIndexOfRequiredTier),
      ))
    }
    return _result
  }

  /**
   * Three of the four columns are nullable and come back as null when unset.
   */
  private fun readPreferences(_stmt: SQLiteStatement): List<AccountPreferencesEntity> {
    val _cursorIndexOfAccountId: Int = getColumnIndexOrThrow(_stmt, "accountId")
    val _cursorIndexOfLastChatLocalId: Int = getColumnIndexOrThrow(_stmt, "lastChatLocalId")
    val _cursorIndexOfSelectedModelId: Int = getColumnIndexOrThrow(_stmt, "selectedModelId")
    val _cursorIndexOfReasoningLevel: Int = getColumnIndexOrThrow(_stmt, "reasoningLevel")
    val _result: MutableList<AccountPreferencesEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(AccountPreferencesEntity(
        accountId = _stmt.getText(_cursorIndexOfAccountId),
        lastChatLocalId = _stmt.getNullableText(_cursorIndexOfLastChatLocalId),
        selectedModelId = _stmt.getNullableText(_cursorIndexOfSelectedModelId),
        reasoningLevel = _stmt.getNullableText(_cursorIndexOfReasoningLevel),
      ))
    }
    return _result
  }

  /**
   * The constants are compile-time strings pasted into SQL by templates; those naming ?1 and ?2
   * only work in statements that bind the account id to 1 and the chat id to 2.
   */
  public companion object {
    /** The final outbox states; every other state still holds its chat. */
    private const val FINAL_OUTBOX: String = "('succeeded', 'failed', 'stopped')"

    /** Operations nobody has claimed yet. */
    private const val UNCLAIMED: String = "('queued', 'waiting_photo')"

    /**
     * The upload states still in progress; every other state counts as done for the queries that
     * use this list.
     */
    private const val PENDING_UPLOAD: String = "('queued', 'creating', 'uploading')"

    /** The local ids of the messages of chat ?2 of account ?1. */
    private const val CHAT_MESSAGES: String = "SELECT localId FROM messages WHERE accountId = ?1 AND chatLocalId = ?2"

    /**
     * Nests CHAT_MESSAGES, so any statement using it must bind both ?1 and ?2.
     */
    private const val CHAT_ATTACHMENTS: String = "SELECT localId FROM attachments WHERE accountId = ?1 AND messageLocalId IN ($CHAT_MESSAGES)"

    /** Chats of account ?1 that are held or hold a moderated message. */
    private const val MODERATED_CHATS: String = "SELECT localId FROM chats WHERE accountId = ?1 AND moderated = 1 UNION SELECT chatLocalId FROM messages WHERE accountId = ?1 AND moderated = 1"

    /** Another operation of account ?1 that names a message of the outbox row in scope. */
    private const val SHARING_OPERATION: String = "SELECT 1 FROM outbox other WHERE other.accountId = ?1 AND other.requestId != outbox.requestId AND (other.userMessageLocalId IN (outbox.userMessageLocalId, outbox.assistantMessageLocalId) OR other.assistantMessageLocalId IN (outbox.userMessageLocalId, outbox.assistantMessageLocalId))"

    /** The outbox row's chat with its queued user message and queued assistant reply in it. */
    private const val VALID_OWNER: String = "SELECT 1 FROM chats c JOIN messages u ON u.accountId = c.accountId AND u.chatLocalId = c.localId JOIN messages a ON a.accountId = c.accountId AND a.chatLocalId = c.localId WHERE c.accountId = ?1 AND c.localId = outbox.chatLocalId AND u.localId = outbox.userMessageLocalId AND u.role = 'user' AND u.status = 'queued' AND a.localId = outbox.assistantMessageLocalId AND a.role = 'assistant' AND a.status = 'queued'"

    /** A pending upload for a queued attachment of the outbox row's user message. */
    private const val PENDING_PHOTO: String = "SELECT 1 FROM attachments a JOIN photo_uploads p ON p.accountId = a.accountId AND p.attachmentLocalId = a.localId WHERE a.accountId = ?1 AND a.messageLocalId = outbox.userMessageLocalId AND a.state = 'queued' AND p.state IN $PENDING_UPLOAD"

    /**
     * Empty: every column the readers use maps straight to text, integer or real, with no type
     * converter.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
