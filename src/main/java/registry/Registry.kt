/*
 * Data classes pair key and primitive classes, or input and output classes, with equality on both
 * classes, and a snapshot gathers them into untyped maps.
 */
package registry

data class ConstructorEntry(val keyType: Class<*>, val primitiveType: Class<*>)

data class ConstructorKey(val keyType: Class<*>, val primitiveType: Class<*>)

data class WrapperEntry(val input: Class<*>, val output: Class<*>) {
    fun inputClass(): Class<*> = input
}

class RegistrySnapshot(val constructors: Map<*, *>, val wrappers: Map<*, *>)
