package ai.branoza.chat.ui.math

/** Glyph font face — KaTeX font families plus system serif fallbacks. */
enum class MathFontFace {
    MAIN_REGULAR, MAIN_BOLD, MAIN_ITALIC,       // Main-Regular / Bold / Italic
    MAIN_BOLD_ITALIC,                           // Main-BoldItalic
    MATH_ITALIC, MATH_BOLD_ITALIC,              // Math-Italic / BoldItalic
    /**
     * KaTeX's Size1 to Size4 faces are successively larger glyphs for big operators and stretchy
     * delimiters.
     */
    SIZE1, SIZE2, SIZE3, SIZE4,                 // Size1 … Size4
    AMS, CALIGRAPHIC, SCRIPT, FRAKTUR,
    SANS_REGULAR, SANS_BOLD, SANS_ITALIC,       // SansSerif-Regular / Bold / Italic
    TYPEWRITER,                                 // Typewriter-Regular
    SYSTEM_SERIF, SYSTEM_SERIF_BOLD,            // system fallback
}
