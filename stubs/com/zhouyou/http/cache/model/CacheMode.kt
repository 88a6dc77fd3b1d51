// Stand-in for RxEasyHttp 2.x (com.zhouyou.http): the cache modes the app names.
package com.zhouyou.http.cache.model

enum class CacheMode { NO_CACHE }
