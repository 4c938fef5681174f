// Stand-in for the MMKV library (com.tencent:mmkv): its native library has no build for the JVM.
// A small in-memory key-value store per id, with the members that MmkvManager calls; initialize
// starts every store empty.
package com.tencent.mmkv

import android.content.Context

class MMKV private constructor() {
    private val values = LinkedHashMap<String, Any>()

    fun encode(key: String, value: String?): Boolean = put(key, value)
    fun encode(key: String, value: Boolean): Boolean = put(key, value)
    fun decodeString(key: String): String? = values[key] as? String
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue
    fun allKeys(): Array<String> = values.keys.toTypedArray()

    @Synchronized
    private fun put(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return true
    }

    companion object {
        private var instances: HashMap<String, MMKV>? = null

        @Synchronized
        fun initialize(context: Context): String {
            instances = HashMap()
            return context.filesDir.path
        }

        @Synchronized
        fun mmkvWithID(id: String): MMKV = checkNotNull(instances) { "MMKV is not initialized" }.getOrPut(id) { MMKV() }
    }
}
