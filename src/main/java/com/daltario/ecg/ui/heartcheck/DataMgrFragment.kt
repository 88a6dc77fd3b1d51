/*
 * Lists the connected device's recorded ECG files and lets the user delete them or upload them.
 * Static recordings upload straight from the cache; other files upload through the device's Wi-Fi.
 * getDatas reloads the list on resume, on pull-to-refresh, every 7 seconds while any row is
 * preparing or uploading, and 3 seconds after an upload result event. A Wi-Fi upload shares
 * curFile across steps: the click stores the item, connectToWifi runs, doUpdate sends the
 * BleDataUtils.setIpPort() command over EventBus, and the later WifiServerState event requests the
 * report upload for curFile. The adapter checks curFile on each bind to show a single completion
 * prompt, then clears it.
 */
package com.daltario.ecg.ui.heartcheck

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.LogUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.Constants
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.DataFile
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.event.WifiServerState
import com.daltario.ecg.event.WifiUpdateState
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.heartcheck.data.DataListActivity
import com.daltario.ecg.ui.main.StaticEcgUtil
import com.daltario.ecg.ui.wifi.WifiSettingV2Activity
import com.daltario.ecg.utils.SharedPre
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.zhouyou.http.exception.ApiException
import com.zhouyou.http.subsciber.ProgressSubscriber
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_data_mgr.*
import kotlinx.android.synthetic.main.item_data_mgr.view.*
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ui.newLoading
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dip

/**
 * 检测数据管理（文件管理)
 */
class DataMgrFragment : BaseFragment() {
    /**
     * Set in onResume from the first connected BLE device, with colons stripped; it is an empty
     * string when no device is connected.
     */
    internal lateinit var mac: String
    internal lateinit var loading: Dialog
    /**
     * The file chosen for a Wi-Fi upload. onServerSet dereferences it with !!, so it must be set
     * before a WifiServerState event arrives. The adapter sets it back to null after showing the
     * completion prompt.
     */
    internal var curFile: DataFile? = null
    /**
     * Read once, on first use, with the default as fallback; the same value is then passed to
     * every updateReport call.
     */
    private val wifiVer by lazy {
        SharedPre.getInt(
            Constants.KEY_WIFI_VER1,
            Constants.DEFAULT_WIFI_VER_1
        )
    }

    companion object {
        fun instance(args: Bundle = Bundle()): DataMgrFragment {
            val fragment =
                DataMgrFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Wraps the refresh view lazily; the first access is showLoading in onResume.
     */
    internal val stateLayout: StateLayout by lazy { StateLayout(requireContext()).wrap(mRefreshView) }
    internal val adapter: DataAdapter by lazy { DataAdapter() }
    private var updateDispose: Disposable? = null

    override fun initView(view: View) {
        // When the current device becomes null, the host activity is closed, because every request
        // here depends on the device's mac.
        BleDataService.curDevice.observe(this, Observer {
            if (it == null) {
                requireActivity().finish()
            }
        })
        // Paired with the unregister in onDestroy; it delivers WifiServerState and WifiUpdateState
        // to the main-thread subscribers below.
        EventBus.getDefault().register(this)
        // Cannot be cancelled, so the user cannot dismiss it while the server setup is pending;
        // only onServerSet dismisses it.
        loading = newLoading(baseActivity, "正在连接网络..")
        loading.setCanceledOnTouchOutside(false)
        loading.setCancelable(false)

        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                getDatas()
                // The refresh indicator is stopped right after the request starts, not when the
                // data arrives.
                refreshView?.setRefreshing(false)
            }
        })

        mListView.vertical()
        mListView.divider(0, requireActivity().dip(10))
        mListView.adapter = adapter

        adapter.setOnItemChildClickListener { _, childView, position ->
            val item = adapter.getItem(position)!!
            if (childView.id == R.id.mDelBtn) {
                // Deleting and uploading are both blocked while monitoring is running.
                if (BleDataService.isStartCk.value == true) {
                    toast("删除文件前请停止监测")
                } else {
                    // getWifiState runs one of two callbacks: the first offers Wi-Fi setup, the
                    // second confirms and then deletes. The list position is captured here and
                    // reused in delFile.
                    Apis.getWifiState(mac.replace(":", ""), this, baseActivity, {
                        showWifiSetDialog()
                    }, {
                        AlertDialog.Builder(requireContext())
                            .setMessage("是否确定删除？").setNegativeButton(
                                "取消",
                                null
                            )
                            .setPositiveButton("确定") { dialog, _ ->
                                dialog.dismiss()
                                delFile(item.devfilename, position)
                            }
                            .show()
                    })
                }
            } else if (childView.id == R.id.mUpdateBtn) {
                if (BleDataService.isStartCk.value == true) {
                    toast("上传文件前请先停止监测")
                    return@setOnItemChildClickListener
                }
                if (item.is_static == 1) {

                    // The timeout is stored under StaticEcgUtil.fileName and a value of 0 counts
                    // as missing. The recording must exist at cachePath/<devfilename>.ecg; if
                    // either check fails, the file is reported as damaged.
                    val timeOut = sp().getInt(StaticEcgUtil.fileName, 0)
                    val file = File(cachePath + File.separator + (item.devfilename + ".ecg"))

                    if (timeOut == 0 || !file.exists()) {
                        toast("检测文件已损坏请重新检测！")
                        return@setOnItemChildClickListener
                    }
                    Apis.updateStaticEcg(item.devfilename, file, timeOut)
                        .bindToLifecycle(this)
                        .subscribe(object : ProgressSubscriber<Any>(requireContext()) {
                            override fun onNext(t: Any) {
                                getDatas()
                            }
                        })
                } else {
                    Apis.getWifiState(mac.replace(":", ""), this, baseActivity, {
                        showWifiSetDialog()
                    }, {
                        curFile = item
                        connectToWifi()
                    })
                }
            }
        }

        // Polls every 7 seconds on the main thread for the fragment's lifetime. It reloads only
        // while some row has state 1 (preparing) or 2 (uploading), so idle lists cause no
        // requests.
        updateDispose = Flowable.interval(
            7,
            TimeUnit.SECONDS,
            AndroidSchedulers.mainThread()
        )
            .subscribe {
                //更新状态
                //如果存在上传中 则更新
                if (adapter.data.find { it.fileState == 1 || it.fileState == 2 } != null) {
                    getDatas()
                }
            }
    }

    private val cachePath: String
        get() {
            // Falls back to the internal cache dir plus "/ecg" when there is no external cache
            // dir.
            return requireContext().externalCacheDir?.path
                ?: (requireContext().cacheDir.path.plus("/ecg"))
        }

    override fun onResume() {
        super.onResume()
        mac = if (EcgApp.ble.connectedDevices.isEmpty()) {
            ""
        } else {
            EcgApp.ble.connectedDevices[0].bleAddress
                .replace(":", "")
        }
        // Shows the loading state before each reload on resume, so the list never shows data from
        // a previous device.
        stateLayout.showLoading()
        getDatas()
    }

    /**
     * 连接wifi进行上传
     */
    internal fun connectToWifi() {
        lifecycleScope.launch {
            connectToWifi(this)
        }
    }

    /**
     * Does nothing without a chosen file. Otherwise it shows the non-cancellable dialog, which
     * stays up until the WifiServerState reply reaches onServerSet.
     */
    internal fun doUpdate() {
        if (curFile == null) {
            return
        }
        loading.show()
        writeCmd(BleDataUtils.setIpPort())
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onServerSet(event: WifiServerState) {
        loading.dismiss()
        // State 0 means the server was set successfully and the report upload for curFile is
        // started. Any other state asks the user to set up Wi-Fi again.
        if (event.state == 0) {
            //服务器设置成功
            Apis.updateReport(
                mac,
                curFile!!.devfilename,
                wifiVer
            ).bindToLifecycle(this)
                .subscribe(DataMgrFragmentOnServerSetClosure(this, requireContext(), getLoading(baseActivity, "正在连接服务器..")))
        } else {
            LogUtils.d("wifi连接失败!")
            //提示重新配网
            showWifiSetDialog()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onWifiUpdateResult(event: WifiUpdateState) {
        //更新上传状态
        if (event.state == 0) {
            toast("文件上传中")
        } else {
            toast("文件上传失败")
        }

        // The list is reloaded 3 seconds after either result, so the new file state appears
        // without a manual refresh.
        postDelay(3000) {
            getDatas()
        }
    }

    internal fun showWifiSetDialog() {
        XPopup.Builder(context)
            .asConfirm("提示", "该设备需要重新配网，是否现在配置") {
                // Request code 999 is matched in onActivityResult, which retries connectToWifi
                // when setup returns RESULT_OK.
                startActivityForResult(
                    Intent(requireContext(), WifiSettingV2Activity::class.java),
                    999
                )
            }
            .show()
    }

    internal fun getDatas() {
        // Bound to the fragment lifecycle; the handling of the result is left to
        // DataMgrGetDatasSubscriber.
        Apis.getDataList(false, mac).bindToLifecycle(this)
            .subscribe(DataMgrGetDatasSubscriber(this, requireContext()))
    }

    internal fun delFile(name: String, position: Int) {
        Apis.delFile(mac, name).bindToLifecycle(this)
            .subscribe(object : ProgressSubscriber<Any>(
                requireContext(),
                getLoading(baseActivity, "正在删除..")
            ) {
                override fun onNext(t: Any) {
                    // Removes the row by the position captured at click time. If the list becomes
                    // empty, the empty state is shown instead.
                    adapter.remove(position)
                    if (adapter.data.isEmpty()) {
                        stateLayout.showEmpty()
                    }
                    toast("删除成功")
                }
            })
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_data_mgr
    }

    inner class DataAdapter :
        BaseQuickAdapter<DataFile, BaseViewHolder>(R.layout.item_data_mgr) {
        override fun convert(holder: BaseViewHolder, item: DataFile) {
            holder.itemView.run {
                mNameTv.text = item.name
                mDateTv.text = item.createTime
                mFileStateTv.text = getStateStr(item.fileState, item.uploadRate)

                // The prompt is triggered by the displayed text, which getStateStr gives for any
                // state outside 0–3, such as 4. It fires only for the row whose id matches
                // curFile. Clearing curFile afterwards stops later rebinds from showing the prompt
                // again.
                if (mFileStateTv.text.toString() == "上传完成" && curFile != null && item.id == curFile!!.id) {
                    //上传完成
                    XPopup.Builder(requireContext())
                        .asConfirm("提示", "您的数据已上传完毕，1-2分钟后请到首页【查看报告】中获取报告") {
                            val intent = Intent(context, DataListActivity::class.java)
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            context.startActivity(intent)
                        }
                        .show()
                    curFile = null
                }

                mNameTv.visible()
                mDateTv.visible()
                mFileStateTv.visible()
                // The upload button shows only for non-static files in state 0 or 3. For example,
                // fileState 3 with is_static 0 shows "继续上传", while fileState 0 shows "上传".
                if ((item.fileState == 0 || item.fileState == 3) && item.is_static == 0) {
                    mUpdateBtn.visible()
                    mUpdateBtn.text = if (item.fileState == 0) {
                        "上传"
                    } else {
                        "继续上传"
                    }
                } else {
                    mUpdateBtn.gone()
                }
                // Deletion is hidden only while the file is uploading (state 2).
                mDelBtn.visibility = if (item.fileState == 2) View.GONE else View.VISIBLE
                // Registers both buttons so clicks go to the item-child listener set in initView.
                holder.addOnClickListener(R.id.mDelBtn, R.id.mUpdateBtn)
            }
        }

        /**
         * 上传状态 0：未上传 1：准备上传 2：上传中 3：上传异常 4：上传完成
         */
        fun getStateStr(state: Int, rate: String = ""): String {
            // For example, state 2 with rate "35" gives "上传中:35%". The rate is only used for state
            // 2, and every value other than 0–3 maps to "上传完成".
            return when (state) {
                0 -> "未上传"
                1 -> "准备上传"
                2 -> "上传中:${rate}%"
                3 -> "上传异常"
                else -> "上传完成"
            }
        }
    }

    override fun onDestroy() {
        // Stops the 7-second polling and the EventBus delivery that initView started, so no reload
        // runs after the fragment is gone.
        updateDispose?.dispose()
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && requestCode == 999) {
            lifecycleScope.launch {
                connectToWifi()
            }
        }
    }

    internal fun writeCmd(cmd: ByteArray) {
        // The command bytes are only posted on the default EventBus inside a BleCmdWriteEvent;
        // this fragment does not write to the device itself.
        EventBus.getDefault().post(BleCmdWriteEvent(cmd))
    }
}
