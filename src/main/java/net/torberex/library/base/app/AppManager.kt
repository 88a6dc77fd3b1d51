/*
 * Keeps a stack of live activities for the whole app. Activities are pushed by addActivity and
 * removed by finishActivity. finishAllActivity and exitApp finish them in bulk.
 */
package net.torberex.library.base.app

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import java.util.Stack
import kotlin.system.exitProcess

class AppManager private constructor() {

    companion object {
        /**
         * Created eagerly; getInstance returns the same object for Java callers.
         */
        @JvmField val instance = AppManager()
        fun getInstance() = instance
    }

    private val activityStack: Stack<Activity> = Stack()
    private val activityShowingStack: Stack<Activity> = Stack()

    fun addActivity(activity: Activity) {
        activityStack.add(activity)
    }

    fun finishActivity(activity: Activity) {
        activity.finish()
        activityStack.remove(activity)
    }

    /**
     * Stack.lastElement throws NoSuchElementException when no activity has been added.
     */
    fun currentActivity(): Activity = activityStack.lastElement()

    fun finishAllActivity() {
        activityStack.forEach {
            it.finish()
        }
        activityStack.clear()
    }

    fun count(): Int = activityStack.size

    /**
     * Finishes every tracked activity, asks the system to kill this package's background
     * processes, and then ends the process with status 0.
     */
    fun exitApp(context: Context) {
        finishAllActivity()
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.killBackgroundProcesses(context.packageName)
        exitProcess(0)
    }


}
