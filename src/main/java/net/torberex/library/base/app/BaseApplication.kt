/*
 * Base Application that subclasses complete by supplying a log tag, an API base URL and a signing
 * interceptor. onCreate stores the instance in baseApp. It then configures the shared EasyHttp
 * client and sets up logging, with logs switched on only in debug builds. Memory callbacks release
 * Glide's image cache.
 */
package net.torberex.library.base.app

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.LogUtils
import com.bumptech.glide.Glide
import com.ihsanbal.logging.Level
import com.ihsanbal.logging.LoggingInterceptor
import com.lxj.androidktx.AndroidKtxConfig
import com.zhouyou.http.EasyHttp
import com.zhouyou.http.cache.model.CacheMode
import okhttp3.Interceptor
import okhttp3.internal.platform.Platform
import kotlin.properties.Delegates

abstract class BaseApplication : Application() {


    override fun onCreate() {
        super.onCreate()
        // Set before anything else. Reading baseApp earlier throws IllegalStateException, because
        // the notNull delegate is still unset.
        baseApp = this
        initApi()
        initUtils()
    }

    private fun initUtils() {
        LogUtils.getConfig().setGlobalTag(getTag())
        LogUtils.getConfig().setLogSwitch(AppUtils.isAppDebug())
        AndroidKtxConfig.init(this, AppUtils.isAppDebug(), getTag())
    }

    /**
     * MultiDex is installed here, before onCreate, so classes in secondary dex files can load.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        MultiDex.install(this)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
    }

    /**
     * When the UI is hidden, Glide's memory cache is cleared outright. Every level is then also
     * passed on to Glide's own trimming.
     */
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            Glide.get(this).clearMemory()
        }
        Glide.get(this).trimMemory(level)
    }

    abstract fun getSignInterceptor(): Interceptor

    abstract fun getTag(): String

    abstract fun getBaseUrl(): String

    /**
     * Timeouts are 10 * 1000 = 10,000 ms. Caching is off and the retry count is 0. The logging
     * interceptor is added before the subclass's sign interceptor, and request logging is active
     * only in debug builds.
     */
    private fun initApi() {
        EasyHttp.init(this)
        EasyHttp.getInstance().apply {
            setBaseUrl(getBaseUrl()).run {
                addInterceptor(
                    LoggingInterceptor.Builder()//构建者模式
                        .loggable(AppUtils.isAppDebug()) //是否开启日志打印
                        .setLevel(Level.BASIC) //打印的等级
                        .log(Platform.INFO) // 打印类型
                        .request("${getTag()}_request")// request的Tag
                        .response("${getTag()}_response")// Response的Tag
                        .build()
                )
                    .addInterceptor(getSignInterceptor())
                    .setReadTimeOut(10 * 1000)
                    .setWriteTimeOut(10 * 1000)
                    .setCacheMode(CacheMode.NO_CACHE)
                    .setConnectTimeout(10 * 1000)
                    .setRetryCount(0)
                    .setRetryDelay(500)
                    .setRetryIncreaseDelay(500)
            }
        }
    }

    companion object {
        /**
         * Global handle to the running application, assigned in onCreate.
         */
        var baseApp: BaseApplication by Delegates.notNull()
    }


}
