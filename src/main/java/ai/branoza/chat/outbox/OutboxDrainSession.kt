package ai.branoza.chat.outbox

import ai.branoza.chat.ui.UiChatCoordinator

/** Контракт одного drain outbox для владельца-аккаунта. */
internal interface OutboxDrainSession {
    /** По умолчанию совпадает с [currentAccountId]. */
    fun ownerToken(): String? = currentAccountId()

    /**
     * Also the default ownerToken, so overriding only this changes ownerToken too.
     */
    fun currentAccountId(): String?

    /** Восстанавливает receipts для аккаунта; по умолчанию ничего не делает и возвращает `false`. */
    suspend fun recoverAllReceipts(accountId: String): Boolean {
        return false
    }

    suspend fun drain(accountId: String): UiChatCoordinator.DrainResult
}
