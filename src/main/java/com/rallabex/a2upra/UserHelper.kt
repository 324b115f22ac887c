/*
 * Stores the push token in the private "usuario" preferences and reads it back; the value is null
 * until one is saved.
 */
package com.rallabex.a2upra

import android.content.Context

/** Keeps on the device the push token that Firebase hands to the app. */
class UserHelper(context: Context) {
    private val preferencias = context.getSharedPreferences("usuario", Context.MODE_PRIVATE)

    fun guardarToken(token: String) {
        preferencias.edit().putString("token_firebase", token).apply()
    }

    fun obtenerToken(): String? = preferencias.getString("token_firebase", null)
}
