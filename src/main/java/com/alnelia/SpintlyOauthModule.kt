/*
 * Saves key/value pairs sent from JavaScript in a private SharedPreferences file named
 * "SpintlyOauth", returns all of them through a promise, and can empty that file. The three bridge
 * methods share only that file, so any call order works and the stored pairs persist between
 * calls.
 */
package com.alnelia

import android.content.Context

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableNativeMap

class SpintlyOauthModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
    override fun getName() = "SpintlyOauth"

    @ReactMethod
    fun cacheTokens(dict: ReadableMap) {
        // Each value is stored as the text from toString, so numbers and booleans come back as
        // strings. A key that already exists is overwritten, and keys missing from dict are left
        // as they were.
        val editor = reactApplicationContext.getSharedPreferences("SpintlyOauth", Context.MODE_PRIVATE).edit()
        val it = dict.entryIterator
        while (it.hasNext()) {
            val pairs = it.next()
            editor.putString(pairs.key, pairs.value.toString())
        }

        editor.apply()
    }

    @ReactMethod
    fun getTokens(promise: Promise) {
        val preferences = reactApplicationContext.getSharedPreferences("SpintlyOauth", Context.MODE_PRIVATE)
        val map = preferences.all
        val dict = WritableNativeMap()

        // Every stored entry is copied into the result, whatever its key.
        map.entries.forEach {
            dict.putString(it.key, it.value.toString())
        }

        promise.resolve(dict)
    }

    @ReactMethod
    fun clearCachedTokens() {
        // Removes every key in the file, not only the ones from the last cacheTokens call.
        reactApplicationContext.getSharedPreferences("SpintlyOauth", Context.MODE_PRIVATE).edit().clear().apply()
    }
}
