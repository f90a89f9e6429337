/*
 * Reads and writes one JSONObject as an encrypted file. A missing file reads as an empty object.
 * Each write encrypts afresh and replaces the whole file through AtomicFile. Both paths fetch the
 * Keystore key, creating it on first use.
 */
package ai.branoza.chat.data.api

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlin.io.use
import org.json.JSONObject
import java.security.KeyStore

// Session state encrypted with one AES-GCM key kept in the Android Keystore;
// the file holds a version byte, the 12-byte IV and the ciphertext.
internal class EncryptedState(context: Context) {
    private val file = AtomicFile(context.getFileStreamPath("session-v1.enc"))
    private val alias = "branoza-chat-session-v1"

    /**
     * The key is generated once under the alias and reused afterwards. Randomized encryption is
     * required, so the cipher itself creates the IV and write must not supply one.
     */
    private fun key(): SecretKey {
        val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (store.getKey(alias, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .build()
        )
        return generator.generateKey()
    }

    fun read(): JSONObject {
        if (!file.baseFile.exists()) return JSONObject()
        val data = file.openRead().use { it.readBytes() }
        // The minimum of 29 bytes is 1 version byte, plus a 12-byte IV, plus the 16-byte (128-bit)
        // tag of an empty plaintext. The maximum is 1 MiB. Both checks throw
        // IllegalArgumentException.
        require(data.size in 29..1024 * 1024) { "Invalid encrypted session" }
        require(data[0] == 1.toByte()) { "Unknown encrypted session version" }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, data.copyOfRange(1, 13)))
        // doFinal throws if the tag does not verify, for example when the file was altered or the
        // key was replaced.
        return JSONObject(String(cipher.doFinal(data.copyOfRange(13, data.size)), Charsets.UTF_8))
    }

    fun write(json: JSONObject) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // cipher.iv is the IV generated during init. read assumes it is 12 bytes long.
        val output = byteArrayOf(1) + cipher.iv + cipher.doFinal(json.toString().toByteArray(Charsets.UTF_8))
        val stream = file.startWrite()
        try {
            stream.write(output)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite discards the partial write, so the previous file stays intact before the
            // error is rethrown.
            file.failWrite(stream)
            throw error
        }
    }
}
