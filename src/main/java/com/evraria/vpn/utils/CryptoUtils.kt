/*
 * Encrypts and decrypts strings with AES-256-CBC, using a key and IV derived from a fixed
 * passphrase and a random 8-byte salt through PBKDF2-HMAC-SHA256. encrypt lays out its output as
 * the ASCII header, then the salt, then the ciphertext, and Base64-encodes the result. decrypt
 * reverses that layout: it reads the salt back and re-derives the same key and IV through the
 * shared deriveKeyAndIv. Both methods log any failure and then rethrow the same exception.
 */
package com.evraria.vpn.utils

import android.util.Base64
import android.util.Log
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

object CryptoUtils {
    private const val TAG = "CryptoUtils"
    private const val PBKDF2_ALGORITHM = "PBKDF2WithHmacSHA256"
    
    private const val ITERATIONS = 10000

    private const val KEY_SIZE = 256
    /**
     * KEY_SIZE and IV_SIZE are in bits, so dividing by 8 gives the 32-byte key and the 16-byte IV.
     */
    private const val IV_SIZE = 128 // AES block size
    private const val SALT_SIZE = 8
    private const val ALGORITHM = "AES/CBC/PKCS5Padding"

    // Header used by OpenSSL to identify salted files
    private val OPENSSL_SALT_MAGIC = "Salted__".toByteArray(StandardCharsets.US_ASCII)

    private const val PASS = "YOUR_PASSPHRASE"

    fun encrypt(plainText: String): String {
        return try {
            // 1. Generate random Salt
            val salt = ByteArray(SALT_SIZE)
            // A fresh salt on every call means the same plaintext encrypts to different output
            // each time, because both the key and the IV depend on the salt.
            SecureRandom().nextBytes(salt)

            // 2. Derive Key (32 bytes) and IV (16 bytes)
            val keyIv = deriveKeyAndIv(PASS.toCharArray(), salt)
            val keyBytes = keyIv.first
            val ivBytes = keyIv.second

            // 3. Initialize Cipher (AES-256-CBC)
            val cipher = Cipher.getInstance(ALGORITHM)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec)

            // 4. Encrypt
            val encryptedData = cipher.doFinal(plainText.toByteArray(StandardCharsets.UTF_8))

            // 5. Combine: "Salted__" + Salt + EncryptedData
            val resultBytes = ByteArray(OPENSSL_SALT_MAGIC.size + salt.size + encryptedData.size)
            // Worked size: a 5-byte plaintext pads to 16 ciphertext bytes, giving 8 + 8 + 16 = 32
            // bytes, which NO_WRAP encodes as one 44-character line.
            System.arraycopy(OPENSSL_SALT_MAGIC, 0, resultBytes, 0, OPENSSL_SALT_MAGIC.size)
            System.arraycopy(salt, 0, resultBytes, OPENSSL_SALT_MAGIC.size, salt.size)
            System.arraycopy(encryptedData, 0, resultBytes, OPENSSL_SALT_MAGIC.size + salt.size, encryptedData.size)

            // Return as Base64 string
            Base64.encodeToString(resultBytes, Base64.NO_WRAP)
        } catch (e: Exception) {
            Log.e(TAG, "Encryption error", e)
            throw e
        }
    }

    fun decrypt(encryptedBase64: String): String {
        return try {
            // DEFAULT decoding accepts line breaks, so wrapped input also decodes, while malformed
            // Base64 throws IllegalArgumentException.
            val inputBytes = Base64.decode(encryptedBase64, Base64.DEFAULT)

            // 1. Check that header and salt fit
            if (inputBytes.size < OPENSSL_SALT_MAGIC.size + SALT_SIZE) {
                // Input shorter than 16 bytes cannot hold the 8-byte header and the 8-byte salt,
                // and the header bytes are then skipped by offset when the salt is extracted.
                throw IllegalArgumentException("Data too short")
            }

            // 2. Extract Salt
            val salt = inputBytes.copyOfRange(OPENSSL_SALT_MAGIC.size, OPENSSL_SALT_MAGIC.size + SALT_SIZE)

            // 3. Extract Encrypted Data
            val cipherTextBytes = inputBytes.copyOfRange(
                OPENSSL_SALT_MAGIC.size + SALT_SIZE,
                inputBytes.size
            )

            // 4. Derive Key and IV 
            val keyIv = deriveKeyAndIv(PASS.toCharArray(), salt)
            val keyBytes = keyIv.first
            val ivBytes = keyIv.second

            // 5. Decrypt
            val cipher = Cipher.getInstance(ALGORITHM)
            val keySpec = SecretKeySpec(keyBytes, "AES")
            val ivSpec = IvParameterSpec(ivBytes)
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec)

            val decryptedBytes = cipher.doFinal(cipherTextBytes)
            // trim() removes leading and trailing whitespace, so text encrypted as " a " decrypts
            // to "a".
            String(decryptedBytes, StandardCharsets.UTF_8).trim()
        } catch (e: Exception) {
            Log.e(TAG, "Decryption error: ${e.message}", e)
            throw e
        }
    }

    private fun deriveKeyAndIv(password: CharArray, salt: ByteArray): Pair<ByteArray, ByteArray> {
        val factory = SecretKeyFactory.getInstance(PBKDF2_ALGORITHM)
        // Requesting 384 bits yields 48 bytes from a single PBKDF2 run, which is then split into
        // the key and the IV.
        val spec = PBEKeySpec(password, salt, ITERATIONS, (KEY_SIZE + IV_SIZE)) // 256 + 128 bits
        val derivedKey = factory.generateSecret(spec).encoded

        val key = derivedKey.copyOfRange(0, KEY_SIZE / 8)
        // Bytes 0 to 31 become the key and bytes 32 to 47 become the IV.
        val iv = derivedKey.copyOfRange(KEY_SIZE / 8, (KEY_SIZE / 8) + IV_SIZE / 8)

        return Pair(key, iv)
    }
}
