package ai.branoza.chat.ui.math

/**
 * TeX atom classes (ORD … INNER).
 */
enum class AtomKind {
    /**
     * Declaration order follows TeX; reordering these entries changes every ordinal.
     */
    ORD, OP, BIN, REL, OPEN, CLOSE, PUNCT, INNER,
}
