/*
 * Builds a reflective Type that pairs the class found for this subclass with the call's response
 * type, using Gson's type helper.
 */
package com.daltario.ecg.api

import com.google.gson.internal.`$Gson$Types`

import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

import net.torberex.library.api.ApiResponse

import okhttp3.ResponseBody

abstract class CallClazzProxy<T: ApiResponse<R>, R>(private val callType: Type?) {

    val type: Type get() {
        // If no callType is given, ResponseBody is used as the type argument.
        val respTp = callType ?: ResponseBody::class.java
        val thisClazz = javaClass
        var callClazz = ClassUtil.findNeedType(thisClazz)
        // A parameterized type is reduced to its raw class, so respTp becomes its only argument.
        if (callClazz is ParameterizedType) {
            callClazz = callClazz.rawType
        }
        return `$Gson$Types`.newParameterizedTypeWithOwner(null, callClazz, respTp)
    }
}
