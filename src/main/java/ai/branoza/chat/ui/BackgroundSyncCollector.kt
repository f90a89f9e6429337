/*
 * For each positive emitted count, invokes whichever callback the State holds at that moment; zero
 * and negative counts do nothing.
 */
package ai.branoza.chat.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class BackgroundSyncCollector(private val current: State<() -> Unit>) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        if (value > 0) {
            current.value.invoke()
        }
    }
}
