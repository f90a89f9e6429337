package ai.branoza.chat.data.api

import okhttp3.Call
import okhttp3.Response

/** Cancels [call], ignoring any failure. */
internal fun cancelQuietly(call: Call) {
    // Any Exception is swallowed, so cleanup does not interrupt the caller.
    try {
        call.cancel()
    } catch (e: Exception) {
    }
}

/** Closes [response], ignoring any failure. */
internal fun closeQuietly(response: Response) {
    // This follows the same best-effort rule as cancelQuietly.
    try {
        response.close()
    } catch (e: Exception) {
    }
}
