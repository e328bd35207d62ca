package ru.meldario.babycam

import android.content.Context

/** The tokens, kept in the app's private storage. */
class SecureStore(context: Context) {
    private val prefs = context.getSharedPreferences("secure_store", Context.MODE_PRIVATE)

    fun getSecret(name: String): String = prefs.getString(name, null) ?: ""

    fun putSecret(name: String, value: String) { prefs.edit().putString(name, value).apply() }
}
