/*
 * Checks MultiRole in storage and crypto roles: biometric unlock handing a cipher to
 * SecureStorage, choice of the keyset preferences file, a primitive registry that refuses
 * conflicting entries, and building AES key parameters with their validation messages. Calls
 * records each callback as text, so a test can compare the outcomes and their order.
 */
package io.sentry

import aead.KeyVariant
import android.content.SharedPreferences
import android.hardware.biometrics.BiometricPrompt
import android.preference.PreferenceManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import plugins.AuthCallback
import plugins.SecureStorage
import plugins.StorageCipherFactory
import registry.ConstructorEntry
import registry.ConstructorKey
import registry.RegistrySnapshot
import registry.WrapperEntry
import java.security.GeneralSecurityException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator

@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val context = RuntimeEnvironment.getApplication()

    private class Calls : AuthCallback {
        val calls = ArrayList<String>()

        override fun onError(error: Exception) {
            calls.add("error " + error.javaClass.simpleName)
        }

        override fun onAuthenticationSucceeded(value: Any?) {
            calls.add("succeeded $value")
        }
    }

    @Test
    fun biometricUnlock() {
        // An initialised AES-GCM cipher, so the crypto object passed on success is usable.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, KeyGenerator.getInstance("AES").generateKey())
        val callback = Calls()
        val storage = SecureStorage(context, StorageCipherFactory())
        val unlock = MultiRole(callback, storage, 0, true)
        // Success stores the crypto object's cipher in storage and reports null.
        unlock.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(BiometricPrompt.CryptoObject(cipher), 1))
        assertSame(cipher, storage.storageCipher)
        // A result without a crypto object fails with NullPointerException, which goes to onError
        // like any other error.
        unlock.onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult(null, 1))
        unlock.onError(GeneralSecurityException())
        assertEquals(listOf("succeeded null", "error NullPointerException", "error GeneralSecurityException"),
                callback.calls)
    }

    @Test
    fun keysetPreferences() {
        // A null keyset name throws. A named file writes to that file, and a null file name writes
        // to the default preferences.
        assertThrows(IllegalArgumentException::class.java) { MultiRole(context, null, "keys") }
        (MultiRole(context, "keyset", "keys").primary as SharedPreferences.Editor).putString("keyset", "named").commit()
        assertEquals("named", context.getSharedPreferences("keys", 0).getString("keyset", null))
        (MultiRole(context, "keyset", null as String?).primary as SharedPreferences.Editor).putString("keyset", "default").commit()
        assertEquals("default", PreferenceManager.getDefaultSharedPreferences(context).getString("keyset", null))
    }

    @Test
    fun primitiveRegistry() {
        // stale already maps String/Int to another entry, so registering String/Int later
        // conflicts.
        val stale = mapOf(ConstructorKey(String::class.java, Int::class.java) to ConstructorEntry(String::class.java, Long::class.java))
        val registry = MultiRole(RegistrySnapshot(stale, emptyMap<Any, Any>()))
        // Registering an identical entry twice adds one key, so stale plus Long/Int gives 2.
        registry.registerPrimitiveConstructor(ConstructorEntry(Long::class.java, Int::class.java))
        registry.registerPrimitiveConstructor(ConstructorEntry(Long::class.java, Int::class.java))
        assertEquals(2, (registry.primary as Map<*, *>).size)
        assertThrows(GeneralSecurityException::class.java) {
            registry.registerPrimitiveConstructor(ConstructorEntry(String::class.java, Int::class.java))
        }
        assertThrows(NullPointerException::class.java) { registry.registerPrimitiveConstructor(null) }
        // Wrappers follow the same rule: the same entry twice is kept once, and a different entry
        // for String throws.
        registry.registerPrimitiveWrapper(WrapperEntry(String::class.java, Int::class.java))
        registry.registerPrimitiveWrapper(WrapperEntry(String::class.java, Int::class.java))
        assertEquals(1, (registry.secondary as Map<*, *>).size)
        assertThrows(GeneralSecurityException::class.java) {
            registry.registerPrimitiveWrapper(WrapperEntry(String::class.java, Long::class.java))
        }
    }

    @Test
    fun aesKeyParameters() {
        val builder = MultiRole(null, KeyVariant.TINK, 0, true)
        // 16 and 32 are accepted; 24 throws and leaves the size at 32.
        builder.setKeySize(16)
        builder.setKeySize(32)
        assertThrows(GeneralSecurityException::class.java) { builder.setKeySize(24) }
        val parameters = builder.buildKeySpec()
        assertEquals(32, parameters.keySizeBytes)
        assertEquals(KeyVariant.TINK, parameters.variant)
        // Size is checked before variant, so when both are missing the error names the size.
        assertEquals("Key size is not set",
                assertThrows(GeneralSecurityException::class.java) { MultiRole(null, null, 0, true).buildKeySpec() }.message)
        assertEquals("Variant is not set",
                assertThrows(GeneralSecurityException::class.java) { MultiRole(16, null, 0, true).buildKeySpec() }.message)
    }
}
