/*
 * Two inbox tabs, each carrying an audience kind string and a display label.
 */
package ai.branoza.chat.ui

enum class InboxTab(val audienceKind: String, val label: String) {
    PERSONAL("personal", "Личные"),
    SYSTEM("system", "Системные"),
}
