package ai.branoza.chat.ui

import android.content.Context

/**
 * Theme preference shared by every screen. Three modes, stored in the
 * `branoza-ui` preferences file. "system" follows what Android reports for night mode.
 *
 * [mode] also reads the legacy boolean `dark_theme` key and migrates it
 * (true -> dark, false -> light) to the mode key.
 */
object ThemePreference {

    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    private const val FILE = "branoza-ui"
    private const val KEY_MODE = "theme_mode"
    private const val KEY_DARK_LEGACY = "dark_theme"
    private val MODES = setOf(MODE_SYSTEM, MODE_LIGHT, MODE_DARK)

    fun mode(context: Context): String {
        val prefs = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
        val saved = prefs.getString(KEY_MODE, null)
        if (saved != null && saved in MODES) return saved
        // With neither key stored the default is dark, and nothing is written back.
        if (!prefs.contains(KEY_DARK_LEGACY)) return MODE_DARK // default is dark
        val migrated = if (prefs.getBoolean(KEY_DARK_LEGACY, true)) MODE_DARK else MODE_LIGHT
        // One edit writes the mode and removes the legacy key, so later calls skip migration.
        prefs.edit().putString(KEY_MODE, migrated).remove(KEY_DARK_LEGACY).apply()
        return migrated
    }

    fun setMode(context: Context, mode: String) {
        // Unknown modes are dropped silently.
        if (mode !in MODES) return
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit().putString(KEY_MODE, mode).apply()
    }

    /** Theme in effect for [context], given what Android reports for night mode. */
    fun isDark(context: Context, systemDark: Boolean): Boolean =
        resolve(mode(context), systemDark)

    /**
     * Anything other than light or system, including unrecognized strings, resolves to dark.
     */
    fun resolve(mode: String, systemDark: Boolean): Boolean = when (mode) {
        MODE_LIGHT -> false
        MODE_SYSTEM -> systemDark
        else -> true
    }
}
