/*
 * Turns a model's icon key or company name into a brand mark for Compose UI: a full-color
 * drawable, a tinted vector built from SVG path data, the app's launcher foreground, or a
 * one-letter monogram when nothing matches. Every entry point goes through resolveBrand, which
 * normalizes the icon key and then the company name and returns the first one that passes a prefix
 * rule in brandMatch. brandStyle exposes only the resulting style, BrandGlyph chooses how to draw
 * the match, and BrandTile frames a glyph in a bordered rounded tile. Vector glyphs are parsed
 * from brandPaths after normalizeArcFlags re-spaces their arc arguments. Built vectors are kept in
 * a top-level map keyed by glyph and tint, so each color variant is built once.
 */
package ai.branoza.chat.ui

import ai.branoza.chat.R
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Holds vectors built by buildBrandVector, keyed by "glyphKey@tint". Nothing in this code removes
 * entries, so it grows by one entry per distinct key and tint pair that is requested.
 */
private val brandVectorCache = mutableMapOf<String, ImageVector>()

/**
 * Non-composable lookup of the style alone. It uses the fixed white neutral and amber defaults
 * unless the caller passes others, and returns null when neither input matches a brand rule.
 */
fun brandStyle(
    iconKey: String?,
    company: String?,
    neutral: Color = Color.White,
    amber: Color = Color(0xFFD97706),
): BrandStyle? = resolveBrand(iconKey, company, neutral, amber)?.style

@Composable
fun BrandGlyph(
    iconKey: String?,
    company: String?,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    val p = branoza
    // The neutral tint is white when p.isDark and near-black otherwise. It applies to brands whose
    // rule passes the neutral color (OpenAI, xAI, Grok, Cursor), and sparkle matches take p.amber.
    val match = resolveBrand(iconKey, company, neutral = if (p.isDark) Color.White else Color(0xFF111111), amber = p.amber)
    // No brand matched, so the fallback is a letter centred in a box of the requested size.
    if (match == null) {
        Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
            // The font is 62% of the box size (24dp gives 14.88sp) and follows LocalContentColor.
            // The letter comes from the raw trimmed iconKey even when that key matched nothing and
            // the brand came from the company.
            Text(
                text = monogramLetter(iconKey, company),
                color = LocalContentColor.current,
                fontSize = (size.value * 0.62f).sp,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Clip,
                maxLines = 1,
            )
        }
        return
    }
    // Sparkle matches are checked before the drawable lookup. They draw the launcher foreground
    // tinted white or near-black, not the amber style tint, which BrandTile still uses for its
    // border.
    if (match.sparkles) {
        Image(
            painter = painterResource(R.drawable.ic_launcher_foreground),
            contentDescription = match.style.label,
            modifier = modifier.size(size),
            colorFilter = ColorFilter.tint(if (p.isDark) Color.White else Color(0xFF111111)),
        )
        return
    }
    // A full-color drawable takes priority over vector paths and is drawn untinted. For example,
    // "Gemini 2.5 Pro" normalizes to "gemini25pro", matches glyph "gemini", and shows
    // R.drawable.brand_gemini.
    val colorRes = brandColorDrawable(match.glyphKey)
    if (colorRes != null) {
        Image(
            painter = painterResource(colorRes),
            contentDescription = match.style.label,
            modifier = modifier.size(size),
        )
        return
    }
    // Remaining glyphs are filled with the style tint. brandImageVector returns the cached
    // instance for the same key and tint, so rememberVectorPainter receives the same ImageVector
    // across recompositions.
    Image(
        painter = rememberVectorPainter(brandImageVector(match.glyphKey, match.style.tint)),
        contentDescription = match.style.label,
        modifier = modifier.size(size),
    )
}

/**
 * Maps a glyph key to a multi-color drawable resource. A null return sends BrandGlyph to the
 * tinted vector branch.
 */
private fun brandColorDrawable(glyphKey: String): Int? = when (glyphKey) {
    "gemini" -> R.drawable.brand_gemini
    "google" -> R.drawable.brand_google
    "meta" -> R.drawable.brand_meta
    "qwen" -> R.drawable.brand_qwen
    "gemma" -> R.drawable.brand_gemma
    "minimax" -> R.drawable.brand_minimax
    "mistral" -> R.drawable.brand_mistral
    else -> null
}

/**
 * Draws a rounded square tile with a surface2 background and a 1dp border tinted by the brand. The
 * tile holds either a monogram or a BrandGlyph at just under half the tile size.
 */
@Composable
fun BrandTile(
    iconKey: String?,
    company: String?,
    size: Dp = 34.dp,
    selected: Boolean = false,
    disabled: Boolean = false,
) {
    val p = branoza
    // Resolved with the same neutral and amber values as BrandGlyph, so the nested glyph call
    // below gets the same match.
    val match = resolveBrand(iconKey, company, neutral = if (p.isDark) Color.White else Color(0xFF111111), amber = p.amber)
    val shape = RoundedCornerShape(10.dp)
    val bg = p.surface2
    // The border is the brand tint at 60% alpha when selected and 32% otherwise. A sparkle match
    // gives an amber border, and a missing match falls back to p.border.
    val border = match?.style?.tint?.copy(alpha = if (selected) 0.6f else 0.32f) ?: p.border
    // The alpha fades the whole tile, contents included, to 45% when disabled. Clipping comes
    // before the background so the fill follows the 10dp corners, and the border reuses the same
    // shape.
    Box(
        modifier = Modifier
            .size(size)
            .alpha(if (disabled) 0.45f else 1f)
            .clip(shape)
            .background(bg)
            .border(1.dp, border, shape),
        contentAlignment = Alignment.Center,
    ) {
        // The tile draws its own monogram in p.textSecondary at 38% of the tile (34dp gives
        // 12.92sp), rather than using BrandGlyph's content-colored fallback.
        if (match == null) {
            Text(
                text = monogramLetter(iconKey, company),
                color = p.textSecondary,
                fontSize = (size.value * 0.38f).sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
        } else {
            // The glyph is 46% of the tile, so the default 34dp tile gives 15.64dp. match is
            // non-null here, so BrandGlyph never reaches its own monogram branch.
            BrandGlyph(iconKey = iconKey, company = company, size = size * 0.46f)
        }
    }
}

/**
 * Tries iconKey first and company second, skipping null or blank values. The first input that
 * normalizes to a matching key decides the brand.
 */
private fun resolveBrand(iconKey: String?, company: String?, neutral: Color, amber: Color): BrandMatch? {
    for (raw in listOfNotNull(iconKey?.takeIf { it.isNotBlank() }, company?.takeIf { it.isNotBlank() })) {
        val k = normalizeKey(raw)
        // Input made only of punctuation or spaces, such as "--", normalizes to an empty string
        // that could pass no prefix rule, so it is skipped.
        if (k.isEmpty()) continue
        // An iconKey that matches nothing falls through to company. For example, iconKey
        // "my-model" with company "Anthropic" gives "mymodel" (no rule), then "anthropic", which
        // returns the claude glyph.
        brandMatch(k, neutral, amber)?.let { return it }
    }
    return null
}

/**
 * Kotlin's lowercase() does not depend on the device locale. Dropping every non-letter and
 * non-digit turns "Z.ai" into "zai" and "meta-llama/Llama-3" into "metallamallama3";
 * isLetterOrDigit keeps non-ASCII letters.
 */
private fun normalizeKey(raw: String): String =
    raw.lowercase().filter { it.isLetterOrDigit() }

/**
 * Branches are checked top to bottom and the first startsWith that holds wins, so any key
 * beginning with a listed prefix matches. For example, "gpt4o" gives openai and "claude3opus"
 * gives claude.
 */
private fun brandMatch(key: String, neutral: Color, amber: Color): BrandMatch? {
    return when {
        // "auto" and "branoza" use the app's own sparkle icon rather than a brand glyph.
        key.startsWith("auto") || key.startsWith("branoza") ->
            BrandMatch("branoza", BrandStyle(amber, "Branoza"), sparkles = true)
        // Model-family prefixes sit beside company prefixes, so both a model id and a company name
        // resolve to the same glyph.
        key.startsWith("openai") || key.startsWith("gpt") -> BrandMatch("openai", BrandStyle(neutral, "OpenAI"))
        key.startsWith("anthropic") || key.startsWith("claude") -> BrandMatch("claude", BrandStyle(Color(0xFFD97757), "Anthropic"))
        // The Google company name shares the gemini glyph and blue tint with Gemini model ids,
        // while Gemma gets its own glyph and color.
        key.startsWith("google") -> BrandMatch("gemini", BrandStyle(Color(0xFF4285F4), "Google"))
        key.startsWith("gemma") -> BrandMatch("gemma", BrandStyle(Color(0xFF446EFF), "Gemma"))
        key.startsWith("gemini") -> BrandMatch("gemini", BrandStyle(Color(0xFF4285F4), "Google"))
        // "llama..." model ids resolve to the meta glyph, just like "meta..." company names.
        key.startsWith("meta") || key.startsWith("llama") -> BrandMatch("meta", BrandStyle(Color(0xFF0082FB), "Meta"))
        key.startsWith("mistral") -> BrandMatch("mistral", BrandStyle(Color(0xFFFF8205), "Mistral"))
        key.startsWith("minimax") -> BrandMatch("minimax", BrandStyle(Color(0xFFF0426C), "MiniMax"))
        key.startsWith("deepseek") -> BrandMatch("deepseek", BrandStyle(Color(0xFF4D6BFE), "DeepSeek"))
        // xAI and Grok use separate glyphs, and both take the light- or dark-dependent neutral
        // tint.
        key.startsWith("xai") -> BrandMatch("xai", BrandStyle(neutral, "xAI"))
        key.startsWith("grok") -> BrandMatch("grok", BrandStyle(neutral, "Grok"))
        key.startsWith("qwen") -> BrandMatch("qwen", BrandStyle(Color(0xFF6C5CF5), "Qwen"))
        // "glm4" and "zai" both resolve to the zai glyph, and "Z.ai" reaches this branch after
        // normalization strips the dot.
        key.startsWith("zai") || key.startsWith("glm") -> BrandMatch("zai", BrandStyle(Color(0xFF3859FF), "Z.ai"))
        key.startsWith("kimi") || key.startsWith("moonshot") -> BrandMatch("kimi", BrandStyle(Color(0xFF1783FF), "Kimi"))
        key.startsWith("nvidia") || key.startsWith("nemotron") -> BrandMatch("nvidia", BrandStyle(Color(0xFF76B900), "NVIDIA"))
        key.startsWith("cursor") || key.startsWith("composer") -> BrandMatch("cursor", BrandStyle(neutral, "Cursor"))
        else -> null
    }
}

/**
 * Picks the first character of the trimmed iconKey, otherwise the trimmed company, otherwise "?".
 * The source is not normalized, so "  gpt" gives "G".
 */
private fun monogramLetter(iconKey: String?, company: String?): String {
    val source = iconKey?.trim()?.takeIf { it.isNotEmpty() } ?: company?.trim()?.takeIf { it.isNotEmpty() } ?: "?"
    // uppercaseChar leaves non-letters unchanged, so an iconKey like "-x" yields "-".
    return source.first().uppercaseChar().toString()
}

private fun brandImageVector(key: String, tint: Color): ImageVector {
    // tint.value is the packed color, so the same glyph in white and in near-black is stored as
    // two separate entries.
    val cacheKey = "$key@${tint.value}"
    return brandVectorCache.getOrPut(cacheKey) { buildBrandVector(key, tint) }
}

private fun buildBrandVector(key: String, tint: Color): ImageVector {
    // A key with no path entry gives an empty list, which builds a blank 24dp vector rather than
    // failing.
    val paths = brandPaths[key].orEmpty()
    // The 24×24 viewport matches the coordinate range of the path data. The 24dp default size is
    // only intrinsic, and callers scale the vector through the Image size modifier.
    return ImageVector.Builder(
        name = "brand-$key",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f,
    ).apply {
        // Every string becomes a separate path filled with the same tint. EvenOdd fill lets inner
        // subpaths cut holes in outer ones.
        for (data in paths) {
            // Path strings pass through normalizeArcFlags first, so arc flags written without
            // separators reach addPathNodes as separate values.
            val parsed = addPathNodes(normalizeArcFlags(data))
            addPath(
                pathData = parsed,
                fill = SolidColor(tint),
                pathFillType = PathFillType.EvenOdd,
            )
        }
    }.build()
}

// Re-spaces path data so that packed arc flags (e.g. "00") are read as separate values;
// returns the source unchanged if it cannot be tokenized.
private fun normalizeArcFlags(source: String): String {
    // Without an 'a' or 'A', no arc command can be present, so the input is returned as-is without
    // tokenizing.
    if (!source.contains('a') && !source.contains('A')) return source
    // The extra capacity leaves room for the spaces inserted before each argument.
    val out = StringBuilder(source.length + 64)
    var index = 0
    // The local helpers all read and advance the shared index. Space, comma, tab, CR and LF count
    // as separators.
    fun skipSeparators() {
        while (index < source.length) {
            val c = source[index]
            if (c == ' ' || c == ',' || c == '\t' || c == '\n' || c == '\r') {
                index += 1
            } else {
                return
            }
        }
    }
    // e and E are excluded because they appear inside numbers as exponents, as in "1e-3".
    fun isCommand(c: Char) = c.isLetter() && c.lowercaseChar() != 'e'
    // Returns the end of the number starting at index without moving index, or index itself when
    // no digit is found, which callers treat as a parse failure. For example, in "-.5.3" it stops
    // after "-.5", leaving ".3" as the next number.
    fun readNumberEnd(): Int {
        var i = index
        var digits = 0
        if (i < source.length && (source[i] == '-' || source[i] == '+')) i += 1
        while (i < source.length && source[i].isDigit()) { i += 1; digits += 1 }
        if (i < source.length && source[i] == '.') {
            i += 1
            while (i < source.length && source[i].isDigit()) { i += 1; digits += 1 }
        }
        if (digits == 0) return index
        // An exponent is consumed only when at least one digit follows it, so "1e" reads as "1"
        // and leaves the 'e' unread.
        if (i < source.length && (source[i] == 'e' || source[i] == 'E')) {
            var j = i + 1
            if (j < source.length && (source[j] == '-' || source[j] == '+')) j += 1
            val expStart = j
            while (j < source.length && source[j].isDigit()) j += 1
            if (j > expStart) i = j
        }
        return i
    }
    // A flag is exactly one character, 0 or 1. This splits "01" into two flags, and "0.5" read as
    // a flag yields "0" and leaves ".5".
    fun readFlagEnd(): Int = if (index < source.length && (source[index] == '0' || source[index] == '1')) index + 1 else index
    while (index < source.length) {
        val ch = source[index]
        // Characters outside any command, such as leading separators, are skipped one at a time
        // and not copied.
        if (!isCommand(ch)) { index += 1; continue }
        out.append(ch)
        index += 1
        // Z or z takes no arguments, so scanning moves straight on to the next command.
        if (ch.lowercaseChar() == 'z') continue
        // Consumes argument groups until the next command letter or the end, so implicit repeats
        // stay under one command letter. For example, "l1 2 3 4" keeps both coordinate pairs.
        while (true) {
            skipSeparators()
            if (index >= source.length || isCommand(source[index])) break
            // One arc segment is seven values: rx, ry, x-axis rotation, the large-arc flag, the
            // sweep flag, then x and y.
            if (ch.lowercaseChar() == 'a') {
                val tokens = ArrayList<String>(7)
                var ok = true
                // repeat cannot break early, so a missing number is recorded in ok and checked
                // after the three reads.
                repeat(3) {
                    val end = readNumberEnd()
                    if (end <= index) ok = false else { tokens.add(source.substring(index, end)); index = end }
                    skipSeparators()
                }
                // Any malformed group returns the whole original string. The result is therefore
                // either fully re-spaced or untouched.
                if (!ok) return source
                val f1End = readFlagEnd()
                if (f1End <= index) return source
                tokens.add(source.substring(index, f1End)); index = f1End
                skipSeparators()
                val f2End = readFlagEnd()
                if (f2End <= index) return source
                tokens.add(source.substring(index, f2End)); index = f2End
                skipSeparators()
                // After the first coordinate, separators are skipped. After the second, the skip
                // at the top of the loop handles whatever follows.
                repeat(2) {
                    val end = readNumberEnd()
                    if (end <= index) ok = false else { tokens.add(source.substring(index, end)); index = end }
                    if (it == 0) skipSeparators()
                }
                if (!ok) return source
                // For example, "a2 2 0 00-3 4" becomes "a 2 2 0 0 0 -3 4".
                out.append(' ').append(tokens.joinToString(" "))
            } else {
                // Non-arc commands are copied one number at a time. For example, "c0-.19.072"
                // becomes "c 0 -.19 .072", because each sign or second decimal point starts a new
                // number.
                val end = readNumberEnd()
                if (end <= index) return source
                out.append(' ').append(source, index, end)
                index = end
                skipSeparators()
            }
        }
    }
    // In the output, each argument is preceded by a space and each command letter is appended
    // directly after the previous number.
    return out.toString()
}

/**
 * Keyed by the glyph keys that brandMatch produces. Each list entry is one path in a 24-unit
 * viewport, and buildBrandVector fills them all with a single tint.
 */
private val brandPaths: Map<String, List<String>> = mapOf(
    "openai" to listOf(
        "M9.205 8.658v-2.26c0-.19.072-.333.238-.428l4.543-2.616c.619-.357 1.356-.523 2.117-.523 2.854 0 4.662 2.212 4.662 4.566 0 .167 0 .357-.024.547l-4.71-2.759a.797.797 0 00-.856 0l-5.97 3.473zm10.609 8.8V12.06c0-.333-.143-.57-.429-.737l-5.970-3.473 1.95-1.118a.433.433 0 01.476 0l4.543 2.617c1.309.76 2.189 2.378 2.189 3.948 0 1.808-1.07 3.473-2.76 4.163zM7.802 12.703l-1.95-1.142c-.167-.095-.239-.238-.239-.428V5.899c0-2.545 1.95-4.472 4.591-4.472 1 0 1.927.333 2.712.928L8.23 5.067c-.285.166-.428.404-.428.737v6.898zM12 15.128l-2.795-1.57v-3.33L12 8.658l2.795 1.57v3.33L12 15.128zm1.796 7.23c-1 0-1.927-.332-2.712-.927l4.686-2.712c.285-.166.428-.404.428-.737v-6.898l1.974 1.142c.167.095.238.238.238.428v5.233c0 2.545-1.974 4.472-4.614 4.472zm-5.637-5.303l-4.544-2.617c-1.308-.761-2.188-2.378-2.188-3.948A4.482 4.482 0 014.21 6.327v5.423c0 .333.143.571.428.738l5.947 3.449-1.95 1.118a.432.432 0 01-.476 0zm-.262 3.9c-2.688 0-4.662-2.021-4.662-4.519 0-.19.024-.38.047-.57l4.686 2.71c.286.167.571.167.856 0l5.97-3.448v2.26c0 .19-.07.333-.237.428l-4.543 2.616c-.619.357-1.356.523-2.117.523zm5.899 2.83a5.947 5.947 0 005.827-4.756C22.287 18.339 24 15.84 24 13.296c0-1.665-.713-3.282-1.998-4.448.119-.5.19-.999.19-1.498 0-3.401-2.759-5.947-5.946-5.947-.642 0-1.26.095-1.88.31A5.962 5.962 0 0010.205 0a5.947 5.947 0 00-5.827 4.757C1.713 5.447 0 7.945 0 10.49c0 1.666.713 3.283 1.998 4.448-.119.5-.19 1-.19 1.499 0 3.401 2.759 5.946 5.946 5.946.642 0 1.26-.095 1.88-.309a5.96 5.96 0 004.162 1.713z",
    ),
    "claude" to listOf(
        "M4.709 15.955l4.72-2.647.08-.23-.08-.128H9.2l-.79-.048-2.698-.073-2.339-.097-2.266-.122-.571-.121L0 11.784l.055-.352.48-.321.686.06 1.52.103 2.278.158 1.652.097 2.449.255h.389l.055-.157-.134-.098-.103-.097-2.358-1.596-2.552-1.688-1.336-.972-.724-.491-.364-.462-.158-1.008.656-.722.881.06.225.061.893.686 1.908 1.476 2.491 1.833.365.304.145-.103.019-.073-.164-.274-1.355-2.446-1.446-2.49-.644-1.032-.17-.619a2.97 2.97 0 01-.104-.729L6.283.134 6.696 0l.996.134.42.364.62 1.414 1.002 2.229 1.555 3.03.456.898.243.832.091.255h.158V9.01l.128-1.706.237-2.095.23-2.695.08-.76.376-.91.747-.492.584.28.48.685-.067.444-.286 1.851-.559 2.903-.364 1.942h.212l.243-.242.985-1.306 1.652-2.064.73-.82.85-.904.547-.431h1.033l.76 1.129-.34 1.166-1.064 1.347-.881 1.142-1.264 1.7-.79 1.36.073.11.188-.02 2.856-.606 1.543-.28 1.841-.315.833.388.091.395-.328.807-1.969.486-2.309.462-3.439.813-.042.03.049.061 1.549.146.662.036h1.622l3.02.225.79.522.474.638-.079.485-1.215.62-1.64-.389-3.829-.91-1.312-.329h-.182v.11l1.093 1.068 2.006 1.81 2.509 2.33.127.578-.322.455-.34-.049-2.205-1.657-.851-.747-1.926-1.62h-.128v.17l.444.649 2.345 3.521.122 1.08-.17.353-.608.213-.668-.122-1.374-1.925-1.415-2.167-1.143-1.943-.14.08-.674 7.254-.316.37-.729.28-.607-.461-.322-.747.322-1.476.389-1.924.315-1.53.286-1.9.17-.632-.012-.042-.14.018-1.434 1.967-2.18 2.945-1.726 1.845-.414.164-.717-.37.067-.662.401-.589 2.388-3.036 1.44-1.882.93-1.086-.006-.158h-.055L4.132 18.56l-1.13.146-.487-.456.061-.746.231-.243 1.908-1.312-.006.006z",
    ),
    "google" to listOf(
        "M23 12.245c0-.905-.075-1.565-.236-2.25h-10.54v4.083h6.186c-.124 1.014-.797 2.542-2.294 3.569l-.021.136 3.332 2.53.23.022C21.779 18.417 23 15.593 23 12.245z",
        "M12.225 23c3.03 0 5.574-.978 7.433-2.665l-3.542-2.688c-.948.648-2.22 1.1-3.891 1.1a6.745 6.745 0 01-6.386-4.572l-.132.011-3.465 2.628-.045.124C4.043 20.531 7.835 23 12.225 23z",
        "M5.84 14.175A6.65 6.65 0 015.463 12c0-.758.138-1.491.361-2.175l-.006-.147-3.508-2.67-.115.054A10.831 10.831 0 001 12c0 1.772.436 3.447 1.197 4.938l3.642-2.763z",
        "M12.225 5.253c2.108 0 3.529.892 4.34 1.638l3.167-3.031C17.787 2.088 15.255 1 12.225 1 7.834 1 4.043 3.469 2.197 7.062l3.63 2.763a6.77 6.77 0 016.398-4.572z",
    ),
    "gemini" to listOf(
        "M20.616 10.835a14.147 14.147 0 01-4.45-3.001 14.111 14.111 0 01-3.678-6.452.503.503 0 00-.975 0 14.134 14.134 0 01-3.679 6.452 14.155 14.155 0 01-4.45 3.001c-.65.28-1.318.505-2.002.678a.502.502 0 000 .975c.684.172 1.35.397 2.002.677a14.147 14.147 0 014.45 3.001 14.112 14.112 0 013.679 6.453.502.502 0 00.975 0c.172-.685.397-1.351.677-2.003a14.145 14.145 0 013.001-4.45 14.113 14.113 0 016.453-3.678.503.503 0 000-.975 13.245 13.245 0 01-2.003-.678z",
    ),
    "meta" to listOf(
        "M6.897 4c1.915 0 3.516.932 5.43 3.376l.282-.373c.19-.246.383-.484.58-.71l.313-.35C14.588 4.788 15.792 4 17.225 4c1.273 0 2.469.557 3.491 1.516l.218.213c1.73 1.765 2.917 4.71 3.053 8.026l.011.392.002.25c0 1.501-.28 2.759-.818 3.7l-.14.23-.108.153c-.301.42-.664.758-1.086 1.009l-.265.142-.087.04a3.493 3.493 0 01-.302.118 4.117 4.117 0 01-1.33.208c-.524 0-.996-.067-1.438-.215-.614-.204-1.163-.56-1.726-1.116l-.227-.235c-.753-.812-1.534-1.976-2.493-3.586l-1.43-2.41-.544-.895-1.766 3.13-.343.592C7.597 19.156 6.227 20 4.356 20c-1.21 0-2.205-.42-2.936-1.182l-.168-.184c-.484-.573-.837-1.311-1.043-2.189l-.067-.32a8.69 8.690 01-.136-1.288L0 14.468c.002-.745.06-1.49.174-2.23l.1-.573c.298-1.53.828-2.958 1.536-4.157l.209-.34c1.177-1.83 2.789-3.053 4.615-3.16L6.897 4zm-.033 2.615l-.201.01c-.83.083-1.606.673-2.252 1.577l-.138.199-.01.018c-.67 1.017-1.185 2.378-1.456 3.845l-.004.022a12.591 12.591 0 00-.207 2.254l.002.188c.004.18.017.36.04.54l.043.291c.092.503.257.908.486 1.208l.117.137c.303.323.698.492 1.17.492 1.1 0 1.796-.676 3.696-3.641l2.175-3.4.454-.701-.139-.198C9.11 7.3 8.084 6.616 6.864 6.616zm10.196-.552l-.176.007c-.635.048-1.223.359-1.82.933l-.196.198c-.439.462-.887 1.064-1.367 1.807l.266.398c.18.274.362.56.55.858l.293.475 1.396 2.335.695 1.114c.583.926 1.03 1.6 1.408 2.082l.213.262c.282.326.529.54.777.673l.102.05c.227.1.457.138.718.138.176.002.35-.023.518-.073.338-.104.61-.32.813-.637l.095-.163.077-.162c.194-.459.29-1.06.29-1.785l-.006-.449c-.08-2.871-.938-5.372-2.2-6.798l-.176-.189c-.67-.683-1.444-1.074-2.27-1.074z",
    ),
    "mistral" to listOf(
        "M3.428 3.4h3.429v3.428h3.429v3.429h-.002 3.431V6.828h3.427V3.4h3.43v13.714H24v3.429H13.714v-3.428h-3.428v-3.429h-3.43v3.428h3.43v3.429H0v-3.429h3.428V3.4zm10.286 13.715h3.428v-3.429h-3.427v3.429z",
    ),
    "deepseek" to listOf(
        "M23.748 4.482c-.254-.124-.364.113-.512.234-.051.039-.094.09-.137.136-.372.397-.806.657-1.373.626-.829-.046-1.537.214-2.163.848-.133-.782-.575-1.248-1.247-1.548-.352-.156-.708-.311-.955-.65-.172-.241-.219-.51-.305-.774-.055-.16-.11-.323-.293-.35-.2-.031-.278.136-.356.276-.313.572-.434 1.202-.422 1.84.027 1.436.633 2.58 1.838 3.393.137.093.172.187.129.323-.082.28-.18.552-.266.833-.055.179-.137.217-.329.14a5.526 5.526 0 01-1.736-1.18c-.857-.828-1.631-1.742-2.597-2.458a11.365 11.365 0 00-.689-.471c-.985-.957.13-1.743.388-1.836.27-.098.093-.432-.779-.428-.872.004-1.67.295-2.687.684a3.055 3.055 0 01-.465.137 9.597 9.597 0 00-2.883-.102c-1.885.21-3.39 1.102-4.497 2.623C.082 8.606-.231 10.684.152 12.85c.403 2.284 1.569 4.175 3.36 5.653 1.858 1.533 3.997 2.284 6.438 2.14 1.482-.085 3.133-.284 4.994-1.86.47.234.962.327 1.78.397.63.059 1.236-.03 1.705-.128.735-.156.684-.837.419-.961-2.155-1.004-1.682-.595-2.113-.926 1.096-1.296 2.746-2.642 3.392-7.003.05-.347.007-.565 0-.845-.004-.17.035-.237.23-.256a4.173 4.173 0 001.545-.475c1.396-.763 1.96-2.015 2.093-3.517.02-.23-.004-.467-.247-.588zM11.581 18c-2.089-1.642-3.102-2.183-3.52-2.16-.392.024-.321.471-.235.763.09.288.207.486.371.739.114.167.192.416-.113.603-.673.416-1.842-.14-1.897-.167-1.361-.802-2.5-1.86-3.301-3.307-.774-1.393-1.224-2.887-1.298-4.482-.02-.386.093-.522.477-.592a4.696 4.696 0 011.529-.039c2.132.312 3.946 1.265 5.468 2.774.868.86 1.525 1.887 2.202 2.891.72 1.066 1.494 2.082 2.48 2.914.348.292.625.514.891.677-.802.09-2.14.11-3.054-.614zm1-6.44a.306.306 0 01.415-.287.302.302 0 01.2.288.306.306 0 01-.31.307.303.303 0 01-.304-.308zm3.11 1.596c-.2.081-.399.151-.59.16a1.245 1.245 0 01-.798-.254c-.274-.23-.47-.358-.552-.758a1.73 1.73 0 01.016-.588c.07-.327-.008-.537-.239-.727-.187-.156-.426-.199-.688-.199a.559.559 0 01-.254-.078c-.11-.054-.2-.19-.114-.358.028-.054.16-.186.192-.21.356-.202.767-.136 1.146.016.352.144.618.408 1.001.782.391.451.462.576.685.914.176.265.336.537.445.848.067.195-.019.354-.25.452z",
    ),
    "xai" to listOf(
        "M6.469 8.776L16.512 23h-4.464L2.005 8.776H6.47zm-.004 7.9l2.233 3.164L6.467 23H2l4.465-6.324zM22 2.582V23h-3.659V7.764L22 2.582zM22 1l-9.952 14.095-2.233-3.163L17.533 1H22z",
    ),
    "grok" to listOf(
        "M9.27 15.29l7.978-5.897c.391-.29.95-.177 1.137.272.98 2.369.542 5.215-1.41 7.169-1.951 1.954-4.667 2.382-7.149 1.406l-2.711 1.257c3.889 2.661 8.611 2.003 11.562-.953 2.341-2.344 3.066-5.539 2.388-8.42l.006.007c-.983-4.232.242-5.924 2.75-9.383.06-.082.12-.164.179-.248l-3.301 3.305v-.01L9.267 15.292M7.623 16.723c-2.792-2.67-2.31-6.801.071-9.184 1.761-1.763 4.647-2.483 7.166-1.425l2.705-1.25a7.808 7.808 0 00-1.829-1A8.975 8.975 0 005.984 5.83c-2.533 2.536-3.33 6.436-1.962 9.764 1.022 2.487-.653 4.246-2.34 6.022-.599.63-1.199 1.259-1.682 1.925l7.62-6.815",
    ),
    "qwen" to listOf(
        "M12.604 1.34c.393.69.784 1.382 1.174 2.075a.18.18 0 00.157.091h5.552c.174 0 .322.11.446.327l1.454 2.57c.19.337.24.478.024.837-.26.43-.513.864-.76 1.3l-.367.658c-.106.196-.223.28-.04.512l2.652 4.637c.172.301.111.494-.043.77-.437.785-.882 1.564-1.335 2.34-.159.272-.352.375-.68.37-.777-.016-1.552-.01-2.327.016a.099.099 0 00-.081.05 575.097 575.097 0 01-2.705 4.74c-.169.293-.38.363-.725.364-.997.003-2.002.004-3.017.002a.537.537 0 01-.465-.271l-1.335-2.323a.09.09 0 00-.083-.049H4.982c-.285.03-.553-.001-.805-.092l-1.603-2.77a.543.543 0 01-.002-.54l1.207-2.12a.198.198 0 000-.197 550.951 550.951 0 01-1.875-3.272l-.79-1.395c-.16-.31-.173-.496.095-.965.465-.813.927-1.625 1.387-2.436.132-.234.304-.334.584-.335a338.3 338.3 0 012.589-.001.124.124 0 00.107-.063l2.806-4.895a.488.488 0 01.422-.246c.524-.001 1.053 0 1.583-.006L11.704 1c.341-.003.724.032.9.34zm-3.432.403a.06.06 0 00-.052.03L6.254 6.788a.157.157 0 01-.135.078H3.253c-.056 0-.07.025-.041.074l5.81 10.156c.025.042.013.062-.034.063l-2.795.015a.218.218 0 00-.2.116l-1.32 2.31c-.044.078-.021.118.068.118l5.716.008c.046 0 .08.02.104.061l1.403 2.454c.046.081.092.082.139 0l5.006-8.76.783-1.382a.055.055 0 01.096 0l1.424 2.53a.122.122 0 00.107.062l2.763-.02a.04.04 0 00.035-.02.041.041 0 000-.04l-2.9-5.086a.108.108 0 010-.113l.293-.507 1.12-1.977c.024-.041.012-.062-.035-.062H9.2c-.059 0-.073-.026-.043-.077l1.434-2.505a.107.107 0 000-.114L9.225 1.774a.06.06 0 00-.053-.031zm6.29 8.02c.046 0 .058.02.034.06l-.832 1.465-2.613 4.585a.056.056 0 01-.05.029.058.058 0 01-.05-.029L8.498 9.841c-.02-.034-.01-.052.028-.054l.216-.012 6.722-.012z",
    ),
    "zai" to listOf(
        "M12.105 2L9.927 4.953H.653L2.83 2h9.276zM23.254 19.048L21.078 22h-9.242l2.174-2.952h9.244zM24 2L9.264 22H0L14.736 2H24z",
    ),
    "kimi" to listOf(
        "M21.846 0a1.923 1.923 0 110 3.846H20.15a.226.226 0 01-.227-.226V1.923C19.923.861 20.784 0 21.846 0z",
        "M11.065 11.199l7.257-7.2c.137-.136.06-.41-.116-.41H14.3a.164.164 0 00-.117.051l-7.82 7.756c-.122.12-.302.013-.302-.179V3.82c0-.127-.083-.23-.185-.23H3.186c-.103 0-.186.103-.186.23V19.77c0 .128.083.23.186.23h2.69c.103 0 .186-.102.186-.23v-3.25c0-.069.025-.135.069-.178l2.424-2.406a.158.158 0 01.205-.023l6.484 4.772a7.677 7.677 0 003.453 1.283c.108.012.2-.095.2-.23v-3.06c0-.117-.07-.212-.164-.227a5.028 5.028 0 01-2.027-.807l-5.613-4.064c-.117-.078-.132-.279-.028-.381z",
    ),
    "nvidia" to listOf(
        "M10.212 8.976V7.62c.127-.01.256-.017.388-.021 3.596-.117 5.957 3.184 5.957 3.184s-2.548 3.647-5.282 3.647a3.227 3.227 0 01-1.063-.175v-4.109c1.4.174 1.681.812 2.523 2.258l1.873-1.627a4.905 4.905 0 00-3.67-1.846 6.594 6.594 0 00-.729.044m0-4.476v2.025c.13-.01.259-.019.388-.024 5.002-.174 8.261 4.226 8.261 4.226s-3.743 4.69-7.643 4.69c-.338 0-.675-.031-1.007-.092v1.25c.278.038.558.057.838.057 3.629 0 6.253-1.91 8.794-4.169.421.347 2.146 1.193 2.501 1.564-2.416 2.083-8.048 3.763-11.24 3.763-.308 0-.603-.02-.894-.048V19.5H24v-15H10.21zm0 9.756v1.068c-3.356-.616-4.287-4.21-4.287-4.21a7.173 7.173 0 014.287-2.138v1.172h-.005a3.182 3.182 0 00-2.502 1.178s.615 2.276 2.507 2.931m-5.961-3.3c1.436-1.935 3.604-3.148 5.961-3.336V6.523C5.81 6.887 2 10.723 2 10.723s2.158 6.427 8.21 7.015v-1.166C5.77 16 4.25 10.958 4.25 10.958h-.002z",
    ),
    "cursor" to listOf(
        "M22.106 5.68L12.5.135a.998.998 0 00-.998 0L1.893 5.68a.84.84 0 00-.419.726v11.186c0 .3.16.577.42.727l9.607 5.547a.999.999 0 00.998 0l9.608-5.547a.84.84 0 00.42-.727V6.407a.84.84 0 00-.42-.726zm-.603 1.176L12.228 22.92c-.063.108-.228.064-.228-.061V12.34a.59.59 0 00-.295-.51l-9.11-5.26c-.107-.062-.063-.228.062-.228h18.55c.264 0 .428.286.296.514z",
    ),
)
