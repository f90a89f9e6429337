/*
 * Defines the Room database over the chat cache tables, along with the ordered chain of
 * column-adding migrations that carries a version 1 file up to version 7. `open` builds the
 * database with that whole chain registered. The helpers at the end work on rows of these tables:
 * `withConfirmedProgress` and `photoRetryDelay` together drive photo upload retries, where
 * `retryAttempts` is reset only once the upload offset passes the stored high-water mark.
 * `reasoningLadder` turns a model's stored comma list into a list of levels.
 */
package ai.branoza.chat.data.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising `version` needs a matching Migration added in `open`, or Room fails to open files at
 * older versions.
 */
@Database(
    entities = [
        ChatEntity::class,
        MessageEntity::class,
        AttachmentEntity::class,
        OutboxEntity::class,
        PhotoUploadEntity::class,
        ModelEntity::class,
        AccountPreferencesEntity::class,
    ],
    version = 7,
    exportSchema = true,
)
abstract class ChatDatabase : RoomDatabase() {
    abstract fun chatDao(): ChatDao

    companion object {
        // Each schema change ships an explicit migration (plain ALTER TABLE
        // columns), so an upgrade keeps the existing rows.
        //
        // No `fallbackToDestructiveMigration`: a missing migration fails
        // instead of silently deleting the user's chats.
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // SQLite accepts ADD COLUMN with NOT NULL only when a default is given, so
                // existing chats start with `historyComplete` false.
                db.execSQL(
                    "ALTER TABLE chats ADD COLUMN historyComplete INTEGER NOT NULL DEFAULT 0",
                )
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE messages ADD COLUMN rating TEXT")
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE models ADD COLUMN displayIcon TEXT")
                db.execSQL("ALTER TABLE models ADD COLUMN company TEXT")
                db.execSQL("ALTER TABLE models ADD COLUMN reasoningLevels TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE models ADD COLUMN requiredTier TEXT")
                db.execSQL("ALTER TABLE messages ADD COLUMN reasoning TEXT")
                db.execSQL("ALTER TABLE account_preferences ADD COLUMN reasoningLevel TEXT")
            }
        }
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE messages ADD COLUMN diagramsJson TEXT NOT NULL DEFAULT ''",
                )
            }
        }
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE photo_uploads ADD COLUMN retryAttempts INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE photo_uploads ADD COLUMN retryHighWaterOffset " +
                        "INTEGER NOT NULL DEFAULT 0",
                )
                db.execSQL(
                    "ALTER TABLE photo_uploads ADD COLUMN retryPaused INTEGER NOT NULL DEFAULT 0",
                )
                // Seeds the high-water mark with each row's current offset. Left at 0, any partly
                // sent upload would count as new progress, and its retry state would be reset at
                // the next check.
                db.execSQL("UPDATE photo_uploads SET retryHighWaterOffset = offset")
            }
        }

        val MIGRATION_6_7 = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "ALTER TABLE photo_uploads ADD COLUMN retryNotBefore " +
                        "INTEGER NOT NULL DEFAULT 0",
                )
            }
        }

        /**
         * Uses the application context so the database never holds an activity, and each call
         * builds a separate instance.
         */
        fun open(context: Context): ChatDatabase =
            Room.databaseBuilder(
                context.applicationContext,
                ChatDatabase::class.java,
                "branoza-chat.db",
            )
                .addMigrations(
                    MIGRATION_1_2,
                    MIGRATION_2_3,
                    MIGRATION_3_4,
                    MIGRATION_4_5,
                    MIGRATION_5_6,
                    MIGRATION_6_7,
                )
                .build()
    }
}

private const val EXTENDED_PHOTO_RETRY_ATTEMPTS = 3

/**
 * Example: an offset of 500 over a mark of 300 clears the attempts and the wait time and moves the
 * mark to 500. An offset of 300 or less returns the row unchanged, so attempts keep counting.
 */
internal fun PhotoUploadEntity.withConfirmedProgress(): PhotoUploadEntity =
    if (offset > retryHighWaterOffset) {
        copy(
            retryAttempts = 0,
            retryHighWaterOffset = offset,
            retryNotBefore = 0L,
        )
    } else {
        this
    }

/**
 * An empty column, which is the migration default, gives an empty list, and " low, ,high" gives
 * [low, high].
 */
internal fun ModelEntity.reasoningLadder(): List<String> =
    reasoningLevels.split(',').map(String::trim).filter(String::isNotEmpty)

/** Delay before the next photo upload retry, growing with the attempt count. */
internal fun photoRetryDelay(attempts: Int): Long = when {
    // Attempts 0 and 1 wait 30_000, attempt 2 waits 60_000, and 3 or more wait 900_000. Negative
    // counts fall through to the 30_000 case.
    attempts >= EXTENDED_PHOTO_RETRY_ATTEMPTS -> 15 * 60_000L
    attempts == 2 -> 60_000L
    else -> 30_000L
}
