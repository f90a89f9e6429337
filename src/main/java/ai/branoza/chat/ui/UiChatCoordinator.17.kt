package ai.branoza.chat.ui

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.data.db.ChatDatabase
import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class UiChatCoordinator private constructor(
    private val context: Context,
    private val session: AuthSession,
    private val database: ChatDatabase,
) {
    companion object {
        private val openMutex = Mutex()
        /**
         * Read and written only while holding openMutex.
         */
        private var instance: UiChatCoordinator? = null

        // Creates the shared coordinator once; concurrent callers wait on the mutex.
        suspend fun open(context: Context): UiChatCoordinator = openMutex.withLock {
            // Later calls return the existing instance and ignore the context they pass.
            instance?.let { return@withLock it }
            require("https://chat.service.example/api/v1/".isNotBlank()) {
                "Не задан BRANOZA_API_BASE_URL"
            }
            // Only the application context is kept, since the instance outlives any single screen.
            val appContext = context.applicationContext
            val session = AuthSession.open(appContext, "https://chat.service.example/api/v1/")
            val database = ChatDatabase.open(appContext)
            // Assigned only after both opens succeed; if either throws, instance stays null and
            // the next call tries again.
            UiChatCoordinator(appContext, session, database).also { instance = it }
        }
    }

    sealed interface DiagramResult {
        data class Success(val diagram: JSONObject) : DiagramResult
        data object Ambiguous : DiagramResult
        data object SessionChanged : DiagramResult
        data class Rejected(
            val message: String,
            val retryWithNewOperation: Boolean = false,
        ) : DiagramResult
    }

    private sealed interface DiagramWire {
        data class Ready(val diagram: JSONObject) : DiagramWire
        data object Pending : DiagramWire
        /**
         * Wraps a final DiagramResult so one wire type can carry any public outcome.
         */
        data class Failure(val result: DiagramResult) : DiagramWire
    }

    enum class DrainResult {
        EMPTY,
        OFFLINE,
        UNAVAILABLE,
        DEFERRED_PHOTOS,
        UNAUTHENTICATED,
        SESSION_CHANGED,
        UNKNOWN,
        FAILED,
    }

    sealed interface BranchResult {
        data class Success(val localChatId: String) : BranchResult
        data object Ambiguous : BranchResult
        data object SessionChanged : BranchResult
        data class Rejected(val message: String) : BranchResult
    }

    enum class DeleteChatResult {
        DELETED,
        NOT_FOUND,
        BUSY,
        SESSION_CHANGED,
    }

    data class DraftPhotoUpload(
        val serverId: String,
        val localPath: String,
        val mimeType: String,
        val size: Long,
        val url: String?,
        val thumbUrl: String?,
    )
}
