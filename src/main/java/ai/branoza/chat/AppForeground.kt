package ai.branoza.chat

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Process-scoped foreground lifecycle signal.
 *
 * `onResume` increments a counter on every foreground entry.
 */
object AppForeground {
  /**
   * Every resume sets a new value, and StateFlow only emits on change, so each resume reaches
   * collectors.
   */
  private val _resumes = MutableStateFlow(0)
  val resumes: StateFlow<Int> = _resumes.asStateFlow()

  fun onResume() {
    _resumes.value = _resumes.value + 1
  }
}
