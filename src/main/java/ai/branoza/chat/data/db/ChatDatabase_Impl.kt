/*
 * Defines the SQLite schema for the chat database and checks that an existing database file still
 * matches it. Room asks this class for an open delegate, which creates seven per-account tables on
 * a fresh file, enables foreign keys on every opened connection, and compares each live table
 * against the expected columns, keys and indices. Every table's primary key starts with accountId,
 * so one file holds several accounts' data side by side. The same seven table names are repeated
 * in the drop list, the invalidation tracker and the clear call, and these lists have to change
 * together. The single DAO is created lazily and shared.
 */
package ai.branoza.chat.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "ktlint:standard:max-line-length", "ktlint:standard:property-naming", "ktlint:standard:class-naming", "ktlint:standard:function-naming"])
public class ChatDatabase_Impl : ChatDatabase() {
  /**
   * Kotlin's default lazy is synchronized, so concurrent first calls to chatDao() still produce
   * one ChatDao_Impl, which every later call reuses; it receives this database so its queries run
   * on the connections opened through the delegate below.
   */
  private val _chatDao: Lazy<ChatDao> = lazy {
    ChatDao_Impl(this)
  }

  /**
   * The delegate's first argument is the schema version, 7, and the first hash string is the
   * identity hash that createAllTables stores in room_master_table; Room compares the stored value
   * with this one on open to tell whether the file's schema belongs to this version.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "54781d697e444c2628068f49071f59d4", "eafd6fc0ceef675e6672922551761761") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // The composite primary key (accountId, localId) lets two accounts use the same localId
        // without conflict; historyComplete has DEFAULT 0, so inserts that omit it store 0, and
        // validation below expects that exact default text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `chats` (`accountId` TEXT NOT NULL, `localId` TEXT NOT NULL, `serverId` TEXT, `title` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `pinned` INTEGER NOT NULL, `historyCursor` TEXT, `moderated` INTEGER NOT NULL, `historyComplete` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`accountId`, `localId`))")
        // A unique index treats NULLs as distinct in SQLite, so an account may hold many chats
        // whose serverId is still null, but a given non-null serverId can appear only once per
        // account.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_chats_accountId_serverId` ON `chats` (`accountId`, `serverId`)")
        // Lets per-account lookups ordered or filtered by updatedAt use the index instead of
        // scanning the whole table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_chats_accountId_updatedAt` ON `chats` (`accountId`, `updatedAt`)")
        // The composite foreign key ties each message to a chat of the same account; ON DELETE
        // CASCADE removes a chat's messages with it, but only on connections where onOpen has
        // turned foreign keys on. diagramsJson defaults to an empty string, not NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`accountId` TEXT NOT NULL, `localId` TEXT NOT NULL, `chatLocalId` TEXT NOT NULL, `serverId` TEXT, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `model` TEXT, `error` TEXT, `moderated` INTEGER NOT NULL, `rating` TEXT, `reasoning` TEXT, `diagramsJson` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`accountId`, `localId`), FOREIGN KEY(`accountId`, `chatLocalId`) REFERENCES `chats`(`accountId`, `localId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_messages_accountId_serverId` ON `messages` (`accountId`, `serverId`)")
        // The leading columns (accountId, chatLocalId) match the foreign key, so this index serves
        // both chronological reads of one chat and the child lookup SQLite performs when a chat is
        // deleted and its messages cascade.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_accountId_chatLocalId_createdAt` ON `messages` (`accountId`, `chatLocalId`, `createdAt`)")
        // Cascades from messages, so deleting one chat row removes its messages and then their
        // attachments in a single chain.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`accountId` TEXT NOT NULL, `localId` TEXT NOT NULL, `messageLocalId` TEXT NOT NULL, `serverId` TEXT, `localPath` TEXT, `mimeType` TEXT NOT NULL, `size` INTEGER NOT NULL, `url` TEXT, `thumbUrl` TEXT, `state` TEXT NOT NULL, PRIMARY KEY(`accountId`, `localId`), FOREIGN KEY(`accountId`, `messageLocalId`) REFERENCES `messages`(`accountId`, `localId`) ON UPDATE NO ACTION ON DELETE CASCADE )")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_accountId_messageLocalId` ON `attachments` (`accountId`, `messageLocalId`)")
        // The outbox has no foreign key, so its rows refer to chats and messages by id only and
        // are not removed when those rows are deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`accountId` TEXT NOT NULL, `requestId` TEXT NOT NULL, `chatLocalId` TEXT NOT NULL, `userMessageLocalId` TEXT NOT NULL, `assistantMessageLocalId` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `state` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `nextAttemptAt` INTEGER NOT NULL, PRIMARY KEY(`accountId`, `requestId`))")
        // Column order (accountId, state, createdAt) supports selecting one account's entries in a
        // given state in creation order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_accountId_state_createdAt` ON `outbox` (`accountId`, `state`, `createdAt`)")
        // Has no foreign key to attachments, so an upload row outlives a deleted attachment; the
        // four retry columns default to 0, so a row inserted without them starts unpaused with
        // zero attempts and zero offsets.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photo_uploads` (`accountId` TEXT NOT NULL, `clientUploadId` TEXT NOT NULL, `attachmentLocalId` TEXT NOT NULL, `filePath` TEXT NOT NULL, `sha256` TEXT NOT NULL, `size` INTEGER NOT NULL, `mimeType` TEXT NOT NULL, `sessionId` TEXT, `offset` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `state` TEXT NOT NULL, `retryAttempts` INTEGER NOT NULL DEFAULT 0, `retryHighWaterOffset` INTEGER NOT NULL DEFAULT 0, `retryPaused` INTEGER NOT NULL DEFAULT 0, `retryNotBefore` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`accountId`, `clientUploadId`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_photo_uploads_accountId_state` ON `photo_uploads` (`accountId`, `state`)")
        // Keyed by (accountId, id), so each account caches its own copy of every model row;
        // reasoningLevels defaults to an empty string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `models` (`accountId` TEXT NOT NULL, `id` TEXT NOT NULL, `displayName` TEXT NOT NULL, `available` INTEGER NOT NULL, `modelType` TEXT NOT NULL, `priceInput` REAL, `priceOutput` REAL, `displayRank` INTEGER NOT NULL, `cachedAt` INTEGER NOT NULL, `displayIcon` TEXT, `company` TEXT, `reasoningLevels` TEXT NOT NULL DEFAULT '', `requiredTier` TEXT, PRIMARY KEY(`accountId`, `id`))")
        // accountId alone is the key, so each account has at most one preferences row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `account_preferences` (`accountId` TEXT NOT NULL, `lastChatLocalId` TEXT, `selectedModelId` TEXT, `reasoningLevel` TEXT, PRIMARY KEY(`accountId`))")
        // Room's bookkeeping table, created after the entity tables; it is not in dropAllTables,
        // the tracker or the clear list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '54781d697e444c2628068f49071f59d4')")
      }

      // Room calls this when it rebuilds the schema destructively. chats is dropped before its
      // child tables; with foreign keys on, SQLite empties a parent table before dropping it, so
      // the cascade clears messages and attachments first.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `chats`")
        connection.execSQL("DROP TABLE IF EXISTS `messages`")
        connection.execSQL("DROP TABLE IF EXISTS `attachments`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `photo_uploads`")
        connection.execSQL("DROP TABLE IF EXISTS `models`")
        connection.execSQL("DROP TABLE IF EXISTS `account_preferences`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // SQLite leaves foreign key enforcement off for each new connection, so it must be set
        // here on every open; without it the cascades and key checks declared above do nothing.
        connection.execSQL("PRAGMA foreign_keys = ON")
        internalInitInvalidationTracker(connection)
      }

      // Runs before migrations so triggers that keep full-text tables in sync cannot fire while
      // tables are being altered; the tracker below declares no shadow tables.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No extra work is needed once migrations finish.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected TableInfo for each table in turn, reads the live one and returns a
      // failed result with an Expected/Found report at the first mismatch; later tables are not
      // checked once one fails. Room does not open the database when the result is invalid.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsChats.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("pinned", TableInfo.Column("pinned", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("historyCursor", TableInfo.Column("historyCursor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsChats.put("moderated", TableInfo.Column("moderated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as the text "0", which is why the DDL has to say DEFAULT 0 for
        // this column.
        _columnsChats.put("historyComplete", TableInfo.Column("historyComplete", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesChats: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesChats.add(TableInfo.Index("index_chats_accountId_serverId", true, listOf("accountId", "serverId"), listOf("ASC", "ASC")))
        _indicesChats.add(TableInfo.Index("index_chats_accountId_updatedAt", false, listOf("accountId", "updatedAt"), listOf("ASC", "ASC")))
        val _infoChats: TableInfo = TableInfo("chats", _columnsChats, _foreignKeysChats, _indicesChats)
        // Reads the live table's columns, foreign keys and indices from the open connection; a
        // table that does not exist yields no columns and so cannot equal the expected info.
        val _existingChats: TableInfo = read(connection, "chats")
        if (!_infoChats.equals(_existingChats)) {
          // trimMargin strips everything up to each leading bar, so the report reads
          // "chats(ai.branoza.chat.data.db.ChatEntity).", then " Expected:", the expected info, a
          // blank line, " Found:" and the live info.
          return RoomOpenDelegate.ValidationResult(false, """
              |chats(ai.branoza.chat.data.db.ChatEntity).
              | Expected:
              |""".trimMargin() + _infoChats + """
              |
              | Found:
              |""".trimMargin() + _existingChats)
        }
        val _columnsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessages.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("chatLocalId", TableInfo.Column("chatLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("model", TableInfo.Column("model", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("error", TableInfo.Column("error", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("moderated", TableInfo.Column("moderated", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("rating", TableInfo.Column("rating", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("reasoning", TableInfo.Column("reasoning", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMessages.put("diagramsJson", TableInfo.Column("diagramsJson", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysMessages.add(TableInfo.ForeignKey("chats", "CASCADE", "NO ACTION", listOf("accountId", "chatLocalId"), listOf("accountId", "localId")))
        val _indicesMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesMessages.add(TableInfo.Index("index_messages_accountId_serverId", true, listOf("accountId", "serverId"), listOf("ASC", "ASC")))
        _indicesMessages.add(TableInfo.Index("index_messages_accountId_chatLocalId_createdAt", false, listOf("accountId", "chatLocalId",
            "createdAt"), listOf("ASC", "ASC", "ASC")))
        val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
        val _existingMessages: TableInfo = read(connection, "messages")
        // Any difference in columns, the foreign key or either index makes this table fail.
        if (!_infoMessages.equals(_existingMessages)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |messages(ai.branoza.chat.data.db.MessageEntity).
              | Expected:
              |""".trimMargin() + _infoMessages + """
              |
              | Found:
              |""".trimMargin() + _existingMessages)
        }
        val _columnsAttachments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAttachments.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("localId", TableInfo.Column("localId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("messageLocalId", TableInfo.Column("messageLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("serverId", TableInfo.Column("serverId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("localPath", TableInfo.Column("localPath", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("url", TableInfo.Column("url", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("thumbUrl", TableInfo.Column("thumbUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAttachments.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAttachments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        _foreignKeysAttachments.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", listOf("accountId", "messageLocalId"), listOf(
            "accountId", "localId")))
        val _indicesAttachments: MutableSet<TableInfo.Index> = mutableSetOf()
        // Non-unique, so one message can own several attachments.
        _indicesAttachments.add(TableInfo.Index("index_attachments_accountId_messageLocalId", false, listOf("accountId", "messageLocalId"),
            listOf("ASC", "ASC")))
        val _infoAttachments: TableInfo = TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments)
        val _existingAttachments: TableInfo = read(connection, "attachments")
        if (!_infoAttachments.equals(_existingAttachments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |attachments(ai.branoza.chat.data.db.AttachmentEntity).
              | Expected:
              |""".trimMargin() + _infoAttachments + """
              |
              | Found:
              |""".trimMargin() + _existingAttachments)
        }
        // The outbox columns carry no defaults, so every insert has to supply all of them.
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("requestId", TableInfo.Column("requestId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("chatLocalId", TableInfo.Column("chatLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("userMessageLocalId", TableInfo.Column("userMessageLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("assistantMessageLocalId", TableInfo.Column("assistantMessageLocalId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // An empty set states that the live outbox table must have no foreign key.
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_accountId_state_createdAt", false, listOf("accountId", "state", "createdAt"),
            listOf("ASC", "ASC", "ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(ai.branoza.chat.data.db.OutboxEntity).
              | Expected:
              |""".trimMargin() + _infoOutbox + """
              |
              | Found:
              |""".trimMargin() + _existingOutbox)
        }
        val _columnsPhotoUploads: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotoUploads.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("clientUploadId", TableInfo.Column("clientUploadId", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("attachmentLocalId", TableInfo.Column("attachmentLocalId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("filePath", TableInfo.Column("filePath", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("mimeType", TableInfo.Column("mimeType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("sessionId", TableInfo.Column("sessionId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // offset is quoted with backticks in the DDL because OFFSET is an SQL keyword; here it is
        // only a map key.
        _columnsPhotoUploads.put("offset", TableInfo.Column("offset", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("retryAttempts", TableInfo.Column("retryAttempts", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("retryHighWaterOffset", TableInfo.Column("retryHighWaterOffset", "INTEGER", true, 0, "0",
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("retryPaused", TableInfo.Column("retryPaused", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotoUploads.put("retryNotBefore", TableInfo.Column("retryNotBefore", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotoUploads: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotoUploads: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPhotoUploads.add(TableInfo.Index("index_photo_uploads_accountId_state", false, listOf("accountId", "state"), listOf("ASC",
            "ASC")))
        val _infoPhotoUploads: TableInfo = TableInfo("photo_uploads", _columnsPhotoUploads, _foreignKeysPhotoUploads, _indicesPhotoUploads)
        val _existingPhotoUploads: TableInfo = read(connection, "photo_uploads")
        if (!_infoPhotoUploads.equals(_existingPhotoUploads)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photo_uploads(ai.branoza.chat.data.db.PhotoUploadEntity).
              | Expected:
              |""".trimMargin() + _infoPhotoUploads + """
              |
              | Found:
              |""".trimMargin() + _existingPhotoUploads)
        }
        val _columnsModels: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsModels.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("id", TableInfo.Column("id", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("available", TableInfo.Column("available", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("modelType", TableInfo.Column("modelType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // Both prices are nullable REAL columns, so a model can have no price stored.
        _columnsModels.put("priceInput", TableInfo.Column("priceInput", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("priceOutput", TableInfo.Column("priceOutput", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("displayRank", TableInfo.Column("displayRank", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("cachedAt", TableInfo.Column("cachedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("displayIcon", TableInfo.Column("displayIcon", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("company", TableInfo.Column("company", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("reasoningLevels", TableInfo.Column("reasoningLevels", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsModels.put("requiredTier", TableInfo.Column("requiredTier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysModels: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        // No secondary index is declared for models; the primary key is described by the column
        // positions above.
        val _indicesModels: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoModels: TableInfo = TableInfo("models", _columnsModels, _foreignKeysModels, _indicesModels)
        val _existingModels: TableInfo = read(connection, "models")
        if (!_infoModels.equals(_existingModels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |models(ai.branoza.chat.data.db.ModelEntity).
              | Expected:
              |""".trimMargin() + _infoModels + """
              |
              | Found:
              |""".trimMargin() + _existingModels)
        }
        // All three preference values are nullable, so a row can exist with none of them set.
        val _columnsAccountPreferences: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAccountPreferences.put("accountId", TableInfo.Column("accountId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountPreferences.put("lastChatLocalId", TableInfo.Column("lastChatLocalId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountPreferences.put("selectedModelId", TableInfo.Column("selectedModelId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsAccountPreferences.put("reasoningLevel", TableInfo.Column("reasoningLevel", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAccountPreferences: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAccountPreferences: MutableSet<TableInfo.Index> = mutableSetOf()
        // Parameters are wrapped across two lines but form one TableInfo like the others.
        val _infoAccountPreferences: TableInfo = TableInfo("account_preferences", _columnsAccountPreferences, _foreignKeysAccountPreferences,
            _indicesAccountPreferences)
        val _existingAccountPreferences: TableInfo = read(connection, "account_preferences")
        if (!_infoAccountPreferences.equals(_existingAccountPreferences)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |account_preferences(ai.branoza.chat.data.db.AccountPreferencesEntity).
              | Expected:
              |""".trimMargin() + _infoAccountPreferences + """
              |
              | Found:
              |""".trimMargin() + _existingAccountPreferences)
        }
        // Reached only after all seven tables matched.
        return RoomOpenDelegate.ValidationResult(true, null)
      }

      // Nothing extra runs after the tables are first created.
      public override fun onCreate(connection: SQLiteConnection) {
      }
    }
    return _openDelegate
  }

  /**
   * Queries observing the database learn of changes only to tables named here; the empty maps
   * declare no full-text shadow tables and no views, so a newly added table has to be added to
   * this list too.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "chats", "messages", "attachments", "outbox", "photo_uploads", "models",
        "account_preferences")
  }

  public override fun clearAllTables() {
    // Deletes the rows of all seven tables; true tells Room the schema has foreign keys so the
    // deletes do not fail on parent and child order. The table list must match the one in
    // createInvalidationTracker.
    super.performClear(true, "chats", "messages", "attachments", "outbox", "photo_uploads", "models", "account_preferences")
  }

  /**
   * Maps ChatDao to the converter classes its implementation reports, so Room can check that any
   * converter instances those queries need were supplied to the database builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are declared, so the set is empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns no automatic migrations, so upgrading an older file to version 7 depends on migrations
   * or a fallback set on the database builder; otherwise Room refuses to open it.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the same lazily created ChatDao_Impl on every call.
   */
  public override fun chatDao(): ChatDao = _chatDao.value
}
