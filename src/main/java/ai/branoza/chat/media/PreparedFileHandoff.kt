package ai.branoza.chat.media

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Оставляет переданный через handoff файл только при успешном возврате. `CancellationException` из
 * `withContext` тоже считается провалом, поэтому уже созданный owned temp удаляется и наружу
 * продолжает идти исходная cancellation.
 */
internal suspend fun <T> withPreparedFileHandoff(
    dispatcher: CoroutineDispatcher,
    prepare: suspend ((File) -> Unit) -> T
): T {
    // Holds the last file passed to the callback; on any throw, only that file is deleted and the
    // same throwable is rethrown.
    var ownedFile: File? = null
    try {
        return withContext(dispatcher) { prepare { ownedFile = it } }
    } catch (t: Throwable) {
        ownedFile?.delete()
        throw t
    }
}
