// Stand-in for LoggingInterceptor (com.ihsanbal.logging): the log levels the app names.
package com.ihsanbal.logging

enum class Level { BASIC }
