/*
 * Wraps persist so that callers pass only the JSON object, while message.localId and index come
 * from the captured values.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import org.json.JSONObject

internal fun assistantContentPersist(
    persist: suspend (String, Int, JSONObject) -> Unit,
    message: MessageEntity,
    index: Int,
): suspend (JSONObject) -> Unit = { obj ->
    persist(message.localId, index, obj)
}
