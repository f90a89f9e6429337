/*
 * Tests three pure rules behind the conversation screen: find-in-chat matching, the text shown for
 * a message's status, and the recorder of send-round timings driven by a lambda clock.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.data.db.MessageEntity
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules a conversation's screen rests on: find in chat, a message's status line, send timings. */
class ConversationRulesTest {
    private fun message(id: String, content: String, moderated: Boolean = false) = MessageEntity(
        accountId = "a", localId = id, chatLocalId = "c", serverId = null, role = "user",
        content = content, createdAt = 0L, status = "sent", moderated = moderated,
    )

    @Test
    fun findInChatIgnoresCaseAndSurroundingSpacesAndSkipsModeratedMessages() {
        val messages = listOf(message("1", "Кот и собака"), message("2", "только КОТ"), message("3", "кот", moderated = true))
        // The query is trimmed to кот and matched regardless of case, so messages 1 and 2 match
        // and the moderated message 3 is skipped. A blank query matches nothing.
        assertEquals(listOf("1", "2"), findMessageMatches(messages, "  кот "))
        assertEquals(emptyList<String>(), findMessageMatches(messages, "   "))
    }

    @Test
    fun theStatusLineNamesEachUnfinishedOrFailedStateAndModerationHidesTheText() {
        assertEquals(MessagePresentation("Ожидание ответа…", "Генерация…"), presentMessage("", "streaming", null, false))
        assertEquals("В очереди", presentMessage("x", "queued", null, false).status)
        assertEquals("Проверяем результат на сервере…", presentMessage("x", "unknown", null, false).status)
        assertEquals("Остановлено", presentMessage("x", "stopped", null, false).status)
        assertEquals("Ошибка: нет модели", presentMessage("x", "failed", "нет модели", false).status)
        assertEquals(MessagePresentation(null, null), presentMessage("", "succeeded", null, false))
        // Moderation yields only the unavailable-message line with no second value, even on a
        // failed message.
        assertEquals(MessagePresentation("Сообщение недоступно", null), presentMessage("x", "failed", "e", true))
    }

    @Test
    fun aSendRoundKeepsTheFirstTimeOfEachStageAndOnlyTheLastRounds() {
        var now = 1_000L
        val recorder = SendTimingRecorder({ now }, limit = 2)
        recorder.start(1)
        // The commit at 1_040 gives 40 ms and the first token at 1_100 gives 100 ms; the repeated
        // commit is ignored. Finishing at 1_200 gives 200 ms, and the later stopped at 1_205 does
        // not replace succeeded.
        now += 40; recorder.committed(1)
        now += 60; recorder.firstToken(1); recorder.committed(1)
        now += 100; recorder.finished(1, "succeeded")
        now += 5; recorder.finished(1, "stopped")
        assertEquals(SendTiming(1, 40, 100, 200, "succeeded"), recorder.snapshot().single())
        recorder.start(2)
        // The clock steps back to 705, before round 2's start at 1_205, so the commit time is
        // recorded as 0 rather than as a negative value.
        now -= 500; recorder.committed(2)
        recorder.start(3)
        // With a limit of 2, starting round 3 drops round 1, and the snapshot lists the newest
        // round first.
        assertEquals(listOf(3L, 2L), recorder.snapshot().map { it.id })
        assertEquals(0L, recorder.snapshot()[1].commitMs)
        // Missing stages show as a dash, and the outcome is left out until there is one.
        assertEquals("Коммит: 0 мс · Первый токен: — · Итого: —", formatTiming(recorder.snapshot()[1]))
        assertEquals("Коммит: 40 мс · Первый токен: 100 мс · Итого: 200 мс · succeeded", formatTiming(SendTiming(1, 40, 100, 200, "succeeded")))
    }
}
