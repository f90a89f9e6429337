/*
 * Raised when an SSE line or event exceeds the parser's size limits.
 */
package ai.branoza.chat.data.api

import java.io.IOException

class SseLimitException(message: String) : IOException(message)
