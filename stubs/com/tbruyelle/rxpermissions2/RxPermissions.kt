// Stand-in for RxPermissions (com.tbruyelle.rxpermissions2): asks Android for permissions and
// emits whether all of them are granted.
package com.tbruyelle.rxpermissions2

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class RxPermissions(private val activity: FragmentActivity) {

    fun request(vararg permissions: String): Observable<Boolean> = Observable.defer {
        if (permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            Observable.just(true)
        } else {
            val fm = activity.supportFragmentManager
            val fragment = fm.findFragmentByTag(TAG) as? RxPermissionsFragment
                ?: RxPermissionsFragment().also { fm.beginTransaction().add(it, TAG).commitNow() }
            fragment.request(permissions)
        }
    }

    private companion object {
        const val TAG = "RxPermissions"
    }
}

/** Headless fragment that receives the answer of the permission dialog. */
class RxPermissionsFragment : Fragment() {
    private val result = PublishSubject.create<Boolean>()

    @Suppress("DEPRECATION")
    fun request(permissions: Array<out String>): Observable<Boolean> {
        requestPermissions(permissions, 42)
        return result.take(1)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        result.onNext(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
