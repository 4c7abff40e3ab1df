/*
 * AES key size in bytes paired with one of three variants.
 */
package aead

enum class KeyVariant { TINK, CRUNCHY, NO_PREFIX }

class AesKeyParameters(val keySizeBytes: Int, val variant: KeyVariant)
