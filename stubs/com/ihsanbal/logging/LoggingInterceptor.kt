// Stand-in for LoggingInterceptor (com.ihsanbal.logging): logs through okhttp's HttpLoggingInterceptor when loggable.
package com.ihsanbal.logging

import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.internal.platform.Platform
import okhttp3.logging.HttpLoggingInterceptor

class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {
    /**
     * Each line goes through okhttp's HttpLoggingInterceptor with the request or response tag in
     * front, unlike the library, which prints its own boxed request and response blocks.
     */
    private val logger = HttpLoggingInterceptor { message ->
        val tag = if (message.startsWith("<--")) builder.responseTag else builder.requestTag
        Platform.get().log(builder.type, "$tag: $message", null)
    }.setLevel(HttpLoggingInterceptor.Level.valueOf(builder.level.name))

    override fun intercept(chain: Interceptor.Chain): Response =
        if (builder.isLoggable) logger.intercept(chain) else chain.proceed(chain.request())

    class Builder {
        internal var isLoggable = false
        internal var level = Level.BASIC
        internal var type = Platform.INFO
        internal var requestTag = ""
        internal var responseTag = ""

        fun loggable(isLoggable: Boolean) = apply { this.isLoggable = isLoggable }
        fun setLevel(level: Level) = apply { this.level = level }
        fun log(type: Int) = apply { this.type = type }
        fun request(tag: String) = apply { requestTag = tag }
        fun response(tag: String) = apply { responseTag = tag }
        fun build() = LoggingInterceptor(this)
    }
}
