/*
 * Chooses longest side, JPEG quality and byte target in three tiers based on upload speed.
 */
package ai.branoza.chat.media

data class PhotoProfile(val maxSide: Int, val quality: Int, val targetBytes: Int) {
    companion object {
        fun forUploadSpeed(uploadBitsPerSecond: Long?): PhotoProfile = when {
            // An unknown speed gets the smallest tier, the same as speeds under 80,000 bits per
            // second.
            uploadBitsPerSecond == null || uploadBitsPerSecond < 80_000L ->
                PhotoProfile(1280, 80, 150 * 1024)
            uploadBitsPerSecond < 400_000L -> PhotoProfile(1600, 84, 350 * 1024)
            else -> PhotoProfile(2048, 87, 900 * 1024)
        }
    }
}
