/*
 * Parses JSON into any Type, generic ones included, with one shared Gson.
 */
package net.torberex.library.util.gson

import com.google.gson.Gson
import java.lang.reflect.Type

object JsonUtil {
    private val gson = Gson()

    fun <T> fromJson(json: String, type: Type): T? = gson.fromJson(json, type)
}
