package ai.branoza.chat

import ai.branoza.chat.data.api.AuthSession
import ai.branoza.chat.stubs.StandInServer
import ai.branoza.chat.ui.UiChatCoordinator
import org.junit.rules.ExternalResource

/**
 * Runs the stand-in server for one test and gives the app a fresh process: the per-process
 * AuthSession and UiChatCoordinator singletons outlive a test inside Robolectric's sandbox.
 */
class StandInRule : ExternalResource() {
    lateinit var server: StandInServer

    override fun before() {
        forgetProcess()
        server = StandInServer().also { it.start() }
    }

    override fun after() {
        forgetProcess()
        server.close()
    }

    /** What a restart of the app process does to them: the next activity opens them afresh. */
    fun forgetProcess() {
        (singleton(UiChatCoordinator::class.java, "instance") as UiChatCoordinator?)?.database?.close()
        singleton(AuthSession::class.java, "singleton")
    }

    /** Clears a companion's private static field and returns what it held. */
    private fun singleton(owner: Class<*>, name: String): Any? =
        owner.getDeclaredField(name).run {
            isAccessible = true
            get(null).also { set(null, null) }
        }
}
