/*
 * Replaces an account's stored models only while the given session generation is current. It
 * checks before and after the write and throws IOException if the session changed.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.ModelEntity
import java.io.IOException

internal suspend fun replaceModelsIfCurrent(
    coordinator: UiChatCoordinator,
    accountId: String,
    generation: Long,
    models: List<ModelEntity>,
) {
    if (!coordinator.session.isCurrent(accountId, generation)) throw IOException("Сессия изменилась")
    coordinator.dao.replaceModels(accountId, models)
    if (!coordinator.session.isCurrent(accountId, generation)) throw IOException("Сессия изменилась")
}
