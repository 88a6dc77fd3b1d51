/*
 * Gives the first type argument of a class's direct generic superclass, for example User for Foo :
 * Base<User>(), and RequestBody otherwise.
 */
package com.daltario.ecg.api

import okhttp3.RequestBody
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object ClassUtil {

    /** 类的父类上声明的第一个泛型参数 */
    fun findNeedType(cls: Class<*>): Type =
        (cls.genericSuperclass as? ParameterizedType)?.actualTypeArguments?.firstOrNull() ?: RequestBody::class.java
}
