package ai.branoza.chat.data.api

/** Upper bound on the word overlap checked by [appendRecognized]. */
private const val MAX_OVERLAP_WORDS = 64
private val WHITESPACE = Regex("\\s+")

/** Append a block of text to the composer draft, inserting a single space unless
 * the existing text already ends in whitespace. */
fun appendVoiceText(base: String, text: String): String {
    // A blank block returns `base` unchanged, so no trailing space is added.
    if (text.isBlank()) return base
    // Compare the *last character*, not `endsWith(" ")`: a draft can end in a tab,
    // newline, or NBSP, and a space-only check would leave that whitespace plus the
    // inserted space — a stray double-space.
    return when {
        base.isEmpty() || base.last().isWhitespace() -> base + text
        else -> "$base $text"
    }
}

/**
 * Appends the finalized `recognized` transcript to `base`, skipping the longest
 * (case-insensitive) word-overlap between the end of `base` and the start of
 * `recognized`, so text already present is not duplicated.
 */
fun appendRecognized(base: String, recognized: String): String {
    val incoming = recognized.trim()
    if (incoming.isEmpty()) return base

    val baseWords = base.trim().split(WHITESPACE)
    val incomingWords = incoming.split(WHITESPACE)
    // Trimming and splitting a blank `base` yields one empty word, not an empty list.
    if (baseWords == listOf("")) return appendVoiceText(base, incoming)

    // Trailing word-overlap between `base` and `incoming`, bounded by
    // `MAX_OVERLAP_WORDS`.
    val maxK = minOf(baseWords.size, incomingWords.size, MAX_OVERLAP_WORDS)
    var overlap = 0
    // Tries the largest k first, so the longest overlap wins. Base "hello there" plus "There you
    // go" gives overlap 1 and appends "you go".
    for (k in maxK downTo 1) {
        val baseSuffix = baseWords.subList(baseWords.size - k, baseWords.size)
        val incomingPrefix = incomingWords.subList(0, k)
        if (baseSuffix.indices.all { baseSuffix[it].equals(incomingPrefix[it], ignoreCase = true) }) {
            overlap = k
            break
        }
    }

    // Incoming words are rejoined with single spaces. If every word overlaps, the empty result
    // leaves `base` unchanged.
    return appendVoiceText(base, incomingWords.drop(overlap).joinToString(" "))
}

/** Composer preview text = stable base + committed hypothesis + in-flight partial,
 * spaced by `appendVoiceText`. */
fun voiceDraftText(base: String, committed: String, partial: String): String {
    // An empty `committed` leaves `base` as is.
    val withCommitted = appendVoiceText(base, committed)
    if (partial.isEmpty()) return withCommitted
    // Insert a space between the committed prefix and the partial only when the
    // committed prefix doesn't already end in whitespace and the partial doesn't
    // start with one. Otherwise a committed prefix ending in a tab/NBSP (which
    // `appendVoiceText` leaves untouched) immediately followed by a partial would
    // concatenate with no space; conversely unconditionally adding " " would
    // double-space a partial that itself starts with whitespace.
    val needsSep = withCommitted.isNotEmpty() &&
        !withCommitted.last().isWhitespace() &&
        !partial.first().isWhitespace()
    return withCommitted + (if (needsSep) " " else "") + partial
}
