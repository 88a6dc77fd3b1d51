/*
 * Drives the home screen of an ECG app: it shows the connection and recording state of a Bluetooth
 * ECG device, a banner carousel and a doctor list, and routes its buttons to scanning, binding,
 * starting and stopping a recording. Screen state comes mainly from the curDevice and isStartCk
 * LiveData of BleDataService, which initView observes to switch between unbound, disconnected and
 * monitoring layouts. The companion fields and mDevice carry scan and recording state between
 * callbacks. Server calls go through Apis as lifecycle-bound streams whose replies are handled by
 * separate subscriber and closure classes, while device commands are sent by posting
 * BleCmdWriteEvent on EventBus. The fragment registers with EventBus in initView and unregisters
 * in onDetach, so the subscriber methods near the end receive data, elapsed-time and
 * Bluetooth-state events only between those two calls.
 */
package com.daltario.ecg.ui.main

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import cn.com.heaton.blelibrary.ble.Ble
import cn.com.heaton.blelibrary.ble.callback.BleScanCallback
import com.blankj.utilcode.constant.PermissionConstants
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.SpanUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.postDelay
import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.core.visible
import com.lxj.androidktx.share.Share
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.Doctor
import com.daltario.ecg.api.NewsBanner
import com.daltario.ecg.bean.CheckTypeDiffTime
import com.daltario.ecg.bean.MyDevice
import com.daltario.ecg.cmd.BleApis
import com.daltario.ecg.cmd.BleDataUtils
import com.daltario.ecg.event.BleCmdWriteEvent
import com.daltario.ecg.event.BleStateEvent
import com.daltario.ecg.event.DataEvent
import com.daltario.ecg.event.DeviceConnectEvent
import com.daltario.ecg.event.OpenSocket
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.WebViewActivity
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.heartcheck.DataMgrActivity
import com.daltario.ecg.ui.heartcheck.HeartCheckActivity
import com.daltario.ecg.ui.home.MsgActivity
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.DeviceScanPop
import com.daltario.ecg.ui.pop.EcgStartDialog
import com.daltario.ecg.ui.pop.GiveVipDialog
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.daltario.ecg.utils.UUID8
import com.daltario.ecg.utils.UmengUtils
import com.daltario.ecg.utils.checkPermission
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.fragment_main_home.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import net.torberex.library.base.ui.BaseFragment
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.loading.LoadingDialog
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.atomic.AtomicReference

class MainHomeFragment : BaseFragment() {

    /**
     * Companion fields are shared by every instance. fileName holds the id of the record being
     * created. isScaning and isScanCancel let isShowDeviceSelectDialog and the scan callback agree
     * on a user cancel. mFlag is switched from 0 to 24 by the first DataEvent.
     */
    companion object {
        var fileName: String = ""
        var isScanCancel = false
        var isScaning = false
        var mFlag = 0
        /**
         * Arguments default to an empty Bundle, so a fragment built here never has null arguments.
         */
        fun instance(args: Bundle = Bundle()): MainHomeFragment {
            return MainHomeFragment().apply { arguments = args }
        }
    }

    /**
     * Built on first access by MainHomeFragmentBleClosure; scanning, enabling Bluetooth and
     * disconnecting all go through this instance.
     */
    internal val ble: Ble<MyDevice> by lazy(MainHomeFragmentBleClosure)


    /**
     * Lazy, so requireContext is called only after the fragment is attached; the bind closure
     * receives this fragment.
     */
    private val deviceScanPop: DeviceScanPop by lazy {
        DeviceScanPop(requireContext(), MainHomeFragmentBindDeviceClosure(this))
    }

    /**
     * Popup that hosts deviceScanPop; scanDiveces shows it and switches its content between the
     * scan, result and bind views.
     */
    internal val deviceSelectDialog: BasePopupView by lazy {
        XPopup.Builder(requireContext())
            .asCustom(deviceScanPop)
            .apply {
                this.requestFocus()
            }
    }

    var tempDevicesName = HashMap<String, String>()
    /**
     * Holds devices whose name starts with LR_ from one scan. It is cleared at the start of each
     * scanDiveces call, and as a set it keeps MyDevice entries that compare equal only once.
     */
    var scanResultList = HashSet<MyDevice>()
    /**
     * Page number passed to getDocterList by getData.
     */
    var page = 1
    /**
     * Read by initBanner and onResume; true means the carousel is already configured and only
     * needs a refresh or a restart.
     */
    var isBannerLoad = false

    /**
     * Device used for Bluetooth commands. The curDevice observer keeps it in step, and onLeScan
     * can set it when the bound mac is seen, before curDevice changes.
     */
    internal var mDevice: MyDevice? = null
    private var userInfoDialog: BasePopupView? = null

    /**
     * Pairs with the register call in initView; without it, the bus would keep delivering events
     * to a detached fragment.
     */
    override fun onDetach() {
        EventBus.getDefault().unregister(this)
        super.onDetach()
    }

    override fun initView(view: View) {
        EventBus.getDefault().register(this)

        // Seeded from the current value before observing, so the field is set even before the
        // first observer callback.
        mDevice = BleDataService.curDevice.value
        BleDataService.curDevice.observe(this) {
            mDevice = it
            // No device: hide the chart, status and timer, and show the bind label and board
            // image.
            if (it == null) {
                mMiniEcgView.gone()
                mStateInfoTv.gone()
                mTime.gone()
                mBindTv.visible()
                mBoardIv.visible()
                // Monitoring is marked as running but no static job exists. The recording goes on
                // while Bluetooth is down, so the button offers to resume the waveform instead of
                // starting a new recording.
                if (BleDataService.staticEcgJob == null && BleDataService.isStartCk.value == true) {
                    mBindTv.text = "蓝牙断开连接\n监测仍然继续"
                    toShowBindTvImg(mBindTv, false)
                    deviceSelectDialog.dismiss()
                    mStartBtn.text = "点击恢复波形"
                } else {
                    // A stored bound name means a device was bound earlier and is only
                    // disconnected; without one, the button leads to binding.
                    if (!sp().getString("device_ecg_name", null).isNullOrEmpty()) {
                        mBindTv.text = getString(R.string.tv_bluetooth_state_disconnect)
                        toShowBindTvImg(mBindTv, true)
                        mStartBtn.text = "开始监测"
                    } else {
                        mBindTv.text = "未绑定设备"
                        mStartBtn.text = "绑定设备"
                    }
                }
            } else {
                it.isBind
            }
        }
        BleDataService.isStartCk.observe(this) {
            // Monitoring state is ignored until a device is known, so the layout chosen by the
            // curDevice observer is not overwritten.
            if (mDevice == null) {
                return@observe
            }
            if (it != null) {
                // Recording layout: the timer starts at 00:00 until a CheckTypeDiffTime event
                // updates it through initTime.
                if (it) {
                    mStartBtn.text = "停止监测"
                    mMiniEcgView.visible()
                    mStateInfoTv.visible()

                    mTime.visible()
                    mTime.text = SpanUtils().append("监测时长：")
                        .append("00:00")
                        .setForegroundColor(resources.getColor(R.color.bluezi))
                        .create()
                    mBindTv.gone()

                    mBoardIv.gone()
                } else {
                    // Idle layout: the label shows the stored bound name with its icon, or the
                    // unbound text when no name is stored.
                    mStateInfoTv.text = ""
                    mMiniEcgView.gone()
                    mStateInfoTv.gone()
                    mTime.gone()
                    mBindTv.visible()
                    val bindName = sp().getString("device_ecg_name", null)
                    if (!bindName.isNullOrEmpty()) {
                        mBindTv.text = bindName
                        toShowBindTvImg(mBindTv, true)
                        mStartBtn.text = "开始监测"
                    } else {
                        mBindTv.text = "未绑定设备"
                        mStartBtn.text = "绑定设备"
                    }

                    mBoardIv.visible()
                }
            }
        }
        // getData then loads the banners and the first doctor page.
        initBtn()
        initList()


        getData()
    }

    /**
     * Places the bind icon at the start of the text, using the drawable's minimum size as bounds,
     * because setCompoundDrawables draws nothing for a drawable whose bounds are empty.
     */
    internal fun toShowBindTvImg(tv: TextView, show: Boolean) {
        if (show) {
            tv.resources.getDrawable(R.drawable.ic_main_device_bind).apply {
                setBounds(0, 0, minimumWidth, minimumHeight)
                tv.setCompoundDrawables(this, null, null, null)
            }
        } else {
            tv.setCompoundDrawables(null, null, null, null)
        }
    }

    /**
     * Registers the mac as bound on the server, with 1 as the first argument. The closure gets the
     * mac, this fragment and a loading dialog to handle the reply.
     */
    internal fun addDeviceToServer(mac: String) {
        Apis.addBindDevice(1, mac)
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentAddDeviceToServerClosure(mac, this, requireContext(), getLoading(requireActivity(), "正在连接")))
    }

    override fun onResume() {
        super.onResume()
        // With no known device, the server is asked which device is bound so that the closure can
        // act on it.
        if (mDevice == null) {
            Apis.getBindDevice()
                .bindToLifecycle(this)
                .subscribe(MainHomeFragmentOnResumeClosure(this, requireContext(), getLoading(requireActivity(), "正在加载")))
        }

        // The device's wifi state is queried only while connected and idle; a null result leaves
        // isWifiWorking unchanged.
        if (BleDataService.curDevice.value != null) {
            if (BleDataService.isStartCk.value == false) {
                lifecycleScope.launch {
                    BleApis.getWifiState(mDevice!!, this@MainHomeFragment, requireActivity())?.let {
                        BleDataService.isWifiWorking.postValue(it)
                    }
                }
            }
        }

        // No stored bound name: reset to the unbound layout and drop any live connection, so the
        // screen and the Bluetooth link agree.
        if (sp().getString("device_ecg_name", null).isNullOrEmpty()) {
            mMiniEcgView.gone()
            mStateInfoTv.gone()
            mTime.gone()
            mBindTv.visible()
            mBoardIv.visible()
            mBindTv.text = "未绑定设备"
            mStartBtn.text = "绑定设备"
            toShowBindTvImg(mBindTv, true)
            if (isConnectDevice()) {
                ble.disconnectAll()
            }
        }

        // Restarts the carousel that onStop paused, but only once it has been configured.
        if (isBannerLoad) {
            mBanner.start()
        }

        getMsgCount()
    }

    override fun onStop() {
        super.onStop()
        mBanner.stop()
    }

    private fun initList() {
        // Vertical list with a light grey divider, backed by the lazily built doctor adapter.
        mListView.vertical().divider(0xFFEEEEEE.toInt()).adapter = adapter
        adapter.setOnItemClickListener { adapter, view, position ->
        }

        // Pull-to-refresh reloads both the banners and the doctor list with the current page.
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                getData()
            }
        })
    }

    val adapter: BaseQuickAdapter<Doctor, BaseViewHolder> by lazy(MainHomeFragmentDoctorAdapterClosure)

    /**
     * Sends two independent requests, banners with the argument "2" and the doctor list at page,
     * whose subscribers fill the carousel and the list.
     */
    private fun getData() {
        Apis.getNewsBanner("2")
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentGetDataClosure(this, requireContext()))
        Apis.getDocterList(page)
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentDoctorListSubscriber(this, requireContext()))
    }

    /**
     * Opens url in a fixed activity of the named shop package when that package is installed, with
     * FLAG_ACTIVITY_NEW_TASK; otherwise it falls back to webUrl. Any exception is printed and
     * swallowed.
     */
    private fun gotoAliShop(url: String?, webUrl: String?) {
        try {
            if (isPkgInstalled("com.taobao.taobao")) {
                val intent = Intent()
                intent.action = Intent.ACTION_VIEW
                val uri = Uri.parse(url)
                intent.data = uri
                intent.setClassName(
                    "com.taobao.taobao",
                    "com.taobao.android.shop.activity.ShopHomePageActivity"
                )
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(intent)
            } else {
                gotoWebShop(webUrl)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Same choice as gotoAliShop, but it sends an implicit view intent and lets the system pick
     * the handler.
     */
    private fun gotoJdShop(url: String?, webUrl: String?) {
        if (isPkgInstalled("com.jingdong.app.mall")) {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(url)
            startActivity(intent)
        } else {
            gotoWebShop(webUrl)
        }
    }

    /**
     * Opens the url with whatever handles a plain view intent; failures such as no matching
     * activity are printed and swallowed.
     */
    private fun gotoWebShop(url: String?) {
        try {
            val intent = Intent()
            intent.action = Intent.ACTION_VIEW
            val uri = Uri.parse(url)
            intent.data = uri
            startActivity(intent)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package, which leaves packageInfo
     * null and yields false. A fragment with no activity also yields false.
     */
    private fun isPkgInstalled(pkgName: String): Boolean {
        var packageInfo: PackageInfo? = null
        try {
            packageInfo = activity?.packageManager?.getPackageInfo(pkgName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        return packageInfo != null
    }

    /**
     * Holds the single ImageView of one banner page.
     */
    inner class BannerViewHolder(var imageView: ImageView) :
        RecyclerView.ViewHolder(imageView) {
    }

    /**
     * Starts with an empty list; initBanner supplies the data through setDatas.
     */
    private val bannerAdapter by lazy {
        MainHomeFragmentBannerAdapter(this, mutableListOf())
    }

    internal fun initBanner(list: MutableList<NewsBanner>) {
        bannerAdapter.setDatas(list)

        // The first load sets 8 pt rounded corners, the adapter and a 4000 ms loop; API 21 and
        // later use setBannerRound2, older versions setBannerRound. Later loads only refresh the
        // adapter.
        if (!isBannerLoad) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBanner.setBannerRound2(AdaptScreenUtils.pt2Px(8F).toFloat())
                    .setAdapter(bannerAdapter)
                    .setLoopTime(4000).start()
            } else {
                mBanner.setBannerRound(AdaptScreenUtils.pt2Px(8F).toFloat())
                    .setAdapter(bannerAdapter)
                    .setLoopTime(4000).start()
            }
        } else {
            bannerAdapter.notifyDataSetChanged()
        }

        // The listener is replaced on every call and indexes into this call's list, so positions
        // must match the list given to setDatas. The type code picks the target: web screens, shop
        // apps or a mini program. Any other type opens htmlPath appended to the portal base
        // address.
        mBanner.setOnBannerListener { data, position ->
            when (list[position].type) {
                "22" -> {
                    UmengUtils.onEvent(requireContext(), "17")
                    WebVipActivity.start(requireContext(), list[position].skipPath)
                }
                "23" -> {
                    UmengUtils.onEvent(requireContext(), "15")
                    gotoJdShop(list[position].skipPath, list[position].channelPath)
                }
                "24" -> {
                    Share.openMiniProgram(requireActivity(), list[position].appId, list[position].originalId, list[position].skipPath)
                }
                "25" -> {
                    UmengUtils.onEvent(requireContext(), "16")
                    WebNewUserActivity.start(this,list[position].skipPath)
                }
                "3" -> {
                    gotoAliShop(list[position].skipPath, list[position].channelPath)
                }
                else -> {
                    WebViewActivity.start(
                        requireContext(),
                        list[position].title,
                        Apis.url("https://www.ecg-portal.example:8091/") + list[position].htmlPath
                    )
                }
            }
        }
    }

    /**
     * Runs doNext only when the active profile has a name, a known sex and a birthday, and the
     * account has a hospital id. A missing hospital id only shows a toast. Any other gap shows a
     * toast and opens UserInfoActivity; for example, a name with sex -1 falls through to the
     * profile screen.
     */
    internal fun checkUserInfo(doNext: () -> Unit) {
        if (!getName().isNullOrEmpty() && getSex() != (-1).toByte()) {
            val birthday = getBirthday()
            if (!birthday.isNullOrEmpty()) {
                if (!EcgApp.userInfo?.hospital_id.isNullOrEmpty()) {
                    doNext.invoke()
                    return
                } else {
                    toast("请\"扫一扫\"绑定医院")
                    return
                }
            }
        }

        toast("请补充资料")
        requireActivity().startActivity<UserInfoActivity>()
    }

    private fun initBtn() {
        // Start button. After the location and storage permissions and the profile check, an
        // unconnected phone enables Bluetooth or scans, while a connected one refreshes mDevice
        // and calls startCheck, which starts or stops a recording.
        mStartBtn.click {
            checkPermission(
                arrayOf(
                    PermissionConstants.LOCATION,
                    PermissionConstants.STORAGE
                ), MainHomeFragmentCheckUserInfoClosure(this, {
                    if (!isConnectDevice()) {
                        UmengUtils.onEvent(requireContext(), "10");
                        if (!ble.isBleEnable) {
                            ble.turnOnBlueTooth(requireActivity())
                        } else {
                            scanDiveces()
                        }
                    } else {
                        mDevice = BleDataService.curDevice.value
                        startCheck()
                    }
                })
            )

        }
        // Acts only while a device is connected; otherwise the tap does nothing.
        ecgBtn.click {
            if (isConnectDevice()) {

                if (!ble.isBleEnable) {
                    ble.turnOnBlueTooth(requireActivity())
                } else {
                    UmengUtils.onEvent(requireContext(), "30");
                    requireActivity().startActivity<HeartCheckActivity>()
                }
            }
        }
        mDataMgrBtn.click {
            // Compares the label with the unbound text that the observers and onResume set, so
            // this check depends on that exact string.
            if (mBindTv.text == "未绑定设备") {
                toast("请您先绑定设备再进行上传数据操作!")
                return@click
            }
            if (mDevice == null) {
                toast("请您先连接设备再进行上传数据操作!")
                return@click
            }
            if (!ble.isBleEnable) {
                ble.turnOnBlueTooth(requireActivity())
            } else {
                requireActivity().startActivity<DataMgrActivity>()
            }
        }
        mMyDocBtn.click {
            // These four buttons share the profile gate in checkUserInfo before their closures
            // open the target screens.
            checkUserInfo(MainHomeFragmentMyDoctorClosure(this))
        }
        mMyReportBtn.click {
            checkUserInfo(MainHomeFragmentOpenDataListClosure(this))
        }
        mMyDeviceBtn.click {
            checkUserInfo(MainHomeFragmentOpenMyDevicesClosure(this))
        }
        mMyEquityBtn.click {
            checkUserInfo(MainHomeFragmentOpenMyEquityClosure(this))
        }
        mMsgBtn.click {
            requireActivity().startActivity<MsgActivity>()
        }

        mKefuBtn.click(MainHomeFragmentOpenKefuClosure)
    }

    /**
     * Fetches the card type; the closure decides what follows, for example one of the two VIP
     * dialogs below.
     */
    internal fun getCardInfo() {
        Apis.getCardType()
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentGetCardInfoClosure(this,requireActivity()))
    }

    internal fun showGiveVipDialog() {
        XPopup.Builder(requireActivity())
            .asCustom(GiveVipDialog(requireActivity()))
            .show()
    }

    /**
     * The confirm action fetches the VIP purchase path through getVipPath.
     */
    internal fun showNotVipDialog() {
        XPopup.Builder(requireActivity())
            .asCustom(
                CommonDialog.create(
                    requireActivity(),
                    "您还未成为会员，请开通会员，体验专属权益！立即开通", "取消", "立即购买",
                    {
                        getVipPath()
                    }
                )
            )
            .show()
    }

    private fun getVipPath() {
        Apis.getVipPath()
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentGetVipPathClosure(this,requireContext()))
    }


    /**
     * Toggles recording. When not recording, it queries the device over Bluetooth in order (wifi
     * state, wifi power, check state, battery and storage) and shows EcgStartDialog only when all
     * of them allow it. When recording, it decides how to stop.
     */
    private fun startCheck() {
        if (BleDataService.isStartCk.value != true) {
            // Runs in lifecycleScope, so the suspending BleApis calls are cancelled with the
            // fragment's lifecycle.
            lifecycleScope.launch {
                var loading = LoadingDialog.Builder(requireActivity())
                    .setTipWord("正在加载")
                    .create()
                loading.show()
                BleApis.getWifiState(mDevice!!, this@MainHomeFragment, requireActivity()).also {
                    // Null means the wifi state could not be read.
                    if (it == null) {
                        toast("网络状态获取错误，请检查网络")
                    } else {
                        BleDataService.isWifiWorking.postValue(it)
                        // The device is uploading over wifi, so the start is refused; the loading
                        // dialog is still dismissed at the end of the block.
                        if (it) {
                            XPopup.Builder(requireContext())
                                .asConfirm(
                                    "提示", "设备正在通过WIFI上传数据，请稍后再试"
                                ) {
                                }
                                .show()
                        } else {
                            // -1 marks a failed read and aborts. Any positive value means wifi is
                            // powered and must be switched off before recording.
                            var wifiSt = BleApis.getWifiPowerState()
                            if (wifiSt == -1) {
                                toast("发送数据异常，请退出APP，重启心电设备之后重新尝试")
                                loading.dismiss()
                                return@launch
                            }
                            if (wifiSt > 0) {
                                if (!BleApis.closeWifi()) {
                                    loading.dismiss()
                                    toast("WIFI关闭失败请重试")
                                    return@launch
                                }
                            }
                            BleDataService.isWifiWorking.postValue(false)
                            val ckState = BleApis.getCkState()
                            // Check state 1 hands over to the server check-type request with the
                            // upper-case, colon-free address; for example, aa:bb:cc:dd:ee:ff
                            // becomes AABBCCDDEEFF.
                            if (ckState == 1) {
                                var address: String = mDevice?.bleAddress?.replace(":", "")?.toUpperCase()!!
                                Apis.checkType()
                                    .bindToLifecycle(this@MainHomeFragment)
                                    .subscribe(MainHomeFragmentCheckTypeSubscriber(this@MainHomeFragment, address, requireActivity()))
                            } else {
                                var bt = BleApis.getBt()
                                var tfSpace = BleApis.getTF()
                                // A battery reading below 10 blocks the start.
                                if (bt < 10) {
                                    toast("设备电量过低，请充电后再开始记录")
                                } else {
                                    // Storage of 307200 or more allows the start dialog.
                                    if (tfSpace >= 307200) {
                                        XPopup.Builder(requireContext())
                                            .asCustom(
                                                EcgStartDialog.create(requireContext(), MainHomeFragmentEcgStartListener(this@MainHomeFragment))
                                            )
                                            .show()
                                    } else {
                                        // A negative reading is retried once, after closing wifi
                                        // and a 200 ms pause. The toast appears if closing fails
                                        // or the new value is still below 307200. A non-negative
                                        // value below the threshold shows the toast at once.
                                        if (tfSpace < 0) {
                                            var closeWifiResult = BleApis.closeWifi()
                                            delay(200)
                                            if (closeWifiResult) {
                                                tfSpace = BleApis.getTF()
                                                if (tfSpace < 307200) {
                                                    toast("设备存储空间不足，请先删除TF卡数据")
                                                }
                                            } else {
                                                toast("设备存储空间不足，请先删除TF卡数据")
                                            }
                                        } else {
                                            toast("设备存储空间不足，请先删除TF卡数据")
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Reached on every path that did not return early, including the wifi-busy,
                // read-error and low-battery paths.
                loading.dismiss()
            }
        } else {
            // While a static job exists and its time is below 60, stopping is refused.
            if (BleDataService.staticEcgJob != null) {
                if (BleDataService.staticEcgJob?.time!! < 60) {
                    toast("您的监测时长还不足1分钟，请继续监测。")
                    return
                }
            }
            // Flag 3 stops a static job through a confirm dialog; flag 24 goes through the server
            // offset check.
            if (BleDataService.staticEcgJob != null) {
                startXindian(false, 3)
            } else {
                startXindian(false, 24)
            }
        }
    }

    /**
     * With start true, it marks recording as running, creates a new short id in fileName and
     * registers the file on the server with the colon-free address, passing flag == 3 as the
     * boolean; the closure carries on with flag. With start false, flag 3 asks for confirmation
     * before stopCheck, and any other flag runs checkOffset, whose subscriber handles the rest.
     */
    internal fun startXindian(start: Boolean, flag: Int) {
        if (start) {
            // postValue runs the isStartCk observer later on the main thread, which switches the
            // layout to monitoring.
            BleDataService.isStartCk.postValue(true)
            fileName = UUID8.generateShortUuid()
            var address = mDevice!!.bleAddress.replace(":", "")
            Apis.addFile(address, fileName, flag == 3)
                .bindToLifecycle(this)
                .subscribe(MainHomeFragmentStartXindianClosure(this, flag, requireContext(), getLoading(requireActivity(), "正在创建记录")))
        } else {
            val address = mDevice?.bleAddress?.replace(":", "")?.toUpperCase()!!
            if (flag == 3) {
                XPopup.Builder(requireContext())
                    .asConfirm(
                        "提示",
                        "您确定要停止监测吗？",
                        "取消",
                        "确定", {
                            stopCheck(address)
                        }, {

                        }, false
                    )
                    .show()
            } else {
                Apis.checkOffset(address)
                    .bindToLifecycle(this)
                    .subscribe(MainHomeFragmentCheckOffsetSubscriber(this, address, requireContext(), getLoading(requireActivity())))
            }
        }
    }

    /**
     * Stops the current recording, deletes its file and starts again. It marks the state idle,
     * sends the stop command, closes the socket, stops the timer, informs the server, clears
     * staticEcgJob, sends a delete for fileName, lets the closure update the UI, waits 500 ms,
     * sends the final stop command and calls startCheck.
     */
    fun stopAndDeleteStaticCheck(mac: String, fileName: String) {
        lifecycleScope.launch {
            BleDataService.isStartCk.postValue(false)
            writeCmd(BleDataUtils.stopCK())
            EventBus.getDefault().post(OpenSocket(false))
            BleDataService.stopTimer()

            Apis.stopCheck(mac)
                .bindToLifecycle(this@MainHomeFragment)
                .subscribe(MainHomeFragmentStopAndDeleteStaticCheckSubscriber(requireContext()))
            // Cleared here, so later checks of staticEcgJob, including the curDevice observer,
            // treat no static recording as present.
            BleDataService.staticEcgJob = null
            writeCmd(BleDataUtils.delTF(fileName))
            runOnUIThread(MainHomeFragmentDelFileClosure(mac, fileName, this@MainHomeFragment))
            delay(500L)
            writeCmd(BleDataUtils.stopXinDian())
            startCheck();
        }
    }

    /**
     * Same stop sequence as stopAndDeleteStaticCheck, without deleting or restarting. A static job
     * has its coroutine cancelled but stays set, so the data screen opens after 500 ms only when
     * no static job exists.
     */
    fun stopCheck(mac: String) {
        lifecycleScope.launch {
            BleDataService.isStartCk.postValue(false)
            writeCmd(BleDataUtils.stopCK())
            EventBus.getDefault().post(OpenSocket(false))
            BleDataService.stopTimer()

            Apis.stopCheck(mac)
                .bindToLifecycle(this@MainHomeFragment)
                .subscribe(MainHomeFragmentStopCheckSubscriber(requireContext()))
            if (BleDataService.staticEcgJob != null) {
                BleDataService.staticEcgJob!!.job?.cancel()
            }
            if (BleDataService.staticEcgJob == null) {
                // Created inside lifecycleScope, which runs on the main thread, so this Handler
                // posts to the main looper.
                Handler().postDelayed(
                    {

                        requireActivity().startActivity<DataMgrActivity>()
                    }, 500
                )
            }
            delay(500L)
            writeCmd(BleDataUtils.stopXinDian())
        }
    }

    /**
     * For roleType "1", the selected user stored in preferences wins and the account name is the
     * fallback. Other roles return the account name, or an empty string when it is null.
     */
    fun getName(): String? {
        return if (EcgApp.userInfo?.roleType == "1")
            SharedPreferenceUtils.getSelectUser()?.name ?: EcgApp.userInfo?.name
        else
            EcgApp.userInfo?.name ?: ""
    }

    /**
     * Maps the gender code to a Byte: "2" becomes 0, "1" becomes 1, and anything else, including
     * null, becomes -1, which checkUserInfo treats as missing.
     */
    fun getSex(): Byte {
        var gender = if (EcgApp.userInfo?.roleType == "1")
            SharedPreferenceUtils.getSelectUser()?.gender ?: EcgApp.userInfo?.gender
        else
            EcgApp.userInfo?.gender
        when (gender) {
            "2" -> {
                return 0
            }
            "1" -> {
                return 1
            }
            else -> {
                return -1
            }
        }
    }

    /**
     * Same precedence as getName: for roleType "1", the selected user's birthday comes first.
     */
    fun getBirthday(): String? {
        return if (EcgApp.userInfo?.roleType == "1")
            SharedPreferenceUtils.getSelectUser()?.birthday ?: EcgApp.userInfo?.birthday
        else
            EcgApp.userInfo?.birthday ?: ""
    }

    /**
     * Whole years between the yyyy-MM-dd birthday and now. The year difference is reduced by one
     * when this year's birthday has not come yet. For example, birth month 5 day 20, today month 5
     * day 10 and a difference of 30 give 29. Parsing throws when the birthday cannot be parsed.
     */
    val age: Int get() {
        val sdf = SimpleDateFormat("yyyy-MM-dd")
        val date = sdf.parse(getBirthday())!!
        val calendar = Calendar.getInstance()
        val yearNow = calendar[Calendar.YEAR]
        val monthNow = calendar[Calendar.MONTH]
        val dayNow = calendar[Calendar.DAY_OF_MONTH]
        calendar.time = date
        val yearBirth = calendar[Calendar.YEAR]
        val monthBirth = calendar[Calendar.MONTH]
        val dayBirth = calendar[Calendar.DAY_OF_MONTH]
        var age = yearNow - yearBirth
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayNow < dayBirth) {
                    age--
                }
            } else {
                age--
            }
        }
        return age
    }

    /**
     * Only posts a BleCmdWriteEvent; the write itself is done by whichever subscriber handles that
     * event.
     */
    internal fun writeCmd(bytes: ByteArray) {
        EventBus.getDefault()
            .post(BleCmdWriteEvent(bytes))
    }

    /**
     * Starts a BLE scan that collects LR_ devices and stops early once a stored bound mac is seen.
     * When it stops, a stored mac makes the matching device connect through DeviceConnectEvent;
     * with no stored mac, the server is asked for the names of all found devices.
     */
    internal fun scanDiveces() {
        // The stored value is compared as-is with each scanned address in upper-case, colon-free
        // form.
        val bindMac = sp().getString("device_ecg", "") ?: ""
        scanResultList.clear()
        val startTime = System.currentTimeMillis();
        ble.startScan(
            object : BleScanCallback<MyDevice>() {
                // Switches the popup to its scan view and shows it only if it is not already
                // visible.
                override fun onStart() {
                    isScanCancel = false
                    isScaning = true
                    deviceScanPop.toScanView()
                    if (!deviceSelectDialog.isShow) {
                        deviceSelectDialog.show()
                    }
                }

                // Cases in order: already connected closes the dialog; a user cancel just stops;
                // no results shows a toast; otherwise it binds or fetches names.
                override fun onStop() {
                    isScaning = false
                    if (isConnectDevice()) {
                        deviceSelectDialog.dismiss()
                        return
                    } else if (isScanCancel) {
                        ble.stopScan()
                        return
                    } else if (scanResultList.isEmpty()) {
                        deviceSelectDialog.dismiss()
                        toast("没有找到设备")
                        return
                    } else {
                        // Upper-cased here, so it matches scanned addresses that are normalised
                        // the same way.
                        val mac = sp().getString("device_ecg", null)?.toUpperCase()
                        var deviceName = sp().getString("device_ecg_name", null)
                        if (!mac.isNullOrEmpty()) {
                            deviceSelectDialog.dismiss()
                            val bindDevice = scanResultList.firstOrNull {
                                var scanMac = it.bleAddress.replace(":", "").toUpperCase()
                                scanMac == mac
                            }
                            if (bindDevice != null) {
                                // Relies on the bound name being stored alongside the mac.
                                bindDevice.nameInServer = deviceName!!
                                bindDevice.isBind = true
                                EventBus.getDefault()
                                    .post(DeviceConnectEvent(bindDevice))
                            } else if (!isConnectDevice()) {
                                toast("未找到已绑定设备!")
                            }
                        } else {
                            getDevicesNameNew(scanResultList)
                        }
                    }
                }

                override fun onLeScan(device: MyDevice, rssi: Int, scanRecord: ByteArray?) {
                    if (isConnectDevice()) {
                        ble.stopScan()
                    }
                    // Only LR_ names enter the result list, but the bound-mac match below is
                    // checked for every device.
                    if (device.name.startsWith("LR_")) {
                        LogUtils.d("device.name", device.bleAddress)
                        scanResultList.add(device)
                    }
                    if (bindMac.isNotEmpty()) {
                        var scanMac = device.bleAddress.replace(":", "").toUpperCase()
                        if (scanMac == bindMac) {
                            mDevice = device
                            var scanTime = System.currentTimeMillis() - startTime
                            // Keeps the scan running for about one second at least. A match found
                            // after 300 ms schedules the stop 700 ms later; a match after 1000 ms
                            // or more stops at once.
                            if (scanTime < 1000) {
                                postDelay(1000 - scanTime, MainHomeFragmentStopScanClosure(this@MainHomeFragment))
                            } else {
                                ble.stopScan()
                            }
                        }
                    }
                }

                // A failed scan closes the popup and clears isScaning without any toast.
                override fun onScanFailed(errorCode: Int) {
                    deviceSelectDialog.dismiss()
                    LogUtils.d("onScanFailed", "onScanFailed$errorCode")
                    isScaning = false
                }
            })
    }

    /**
     * 从后台获取扫描到设备的名字
     */
    private fun getDevicesNameNew(devices: HashSet<MyDevice>) {
        // Joins upper-case, colon-free addresses with a comma after each, so two devices give
        // AABBCCDDEEFF,112233445566,. The subscriber gets the device set, resultRef starting at
        // false and a loading dialog.
        val sb = StringBuffer()
        devices.forEach { device ->
            var address = device.bleAddress.replace(":", "").toUpperCase()
            sb.append(address)
            sb.append(",")
        }
        val resultRef = AtomicReference<Boolean?>(false)
        val addresses = sb.toString()
        Apis.getDeviceNamesNew(addresses)
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentDevicesNameSubscriber(this, devices, resultRef, requireContext(), getLoading(requireActivity())))
    }

    /**
     * With no devices a toast is shown; one device goes straight to the bind view; several show a
     * result list whose callback rescans.
     */
    internal fun showDevicesDialog(devices: MutableList<MyDevice>) {
        if (devices.isEmpty()) {
            toast("未找到设备！")
        } else if (devices.size == 1) {
            deviceScanPop.toBindView(devices[0])
        } else {
            deviceScanPop.toResultView(devices
            ) {
                scanDiveces()
            }
        }
    }

    /**
     * Delivered on a background thread: the lead-state text is posted to the UI thread, while the
     * samples in data2 go straight to mMiniEcgView.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    fun onDataEvent(event: DataEvent) {
        requireActivity().runOnUiThread {
            mStateInfoTv?.text = SpanUtils().append("导联状态：")
                .append(event.isTuo)
                .setForegroundColor(Color.BLACK)
                .create()
        }
        mMiniEcgView.addData(event.data2.toMutableList())
        if (mFlag == 0) {
            mFlag = 24
        }
    }

    /**
     * A failed lookup shows a red failure text; otherwise the elapsed seconds are formatted by
     * initTime.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCheckDiffTime(event: CheckTypeDiffTime) {
        if (!event.isNormal) {
            mTime.text = SpanUtils().append("监测时长：")
                .append("获取失败")
                .setForegroundColor(resources.getColor(R.color.red))
                .create()
        } else {
            initTime(event.diffTime)
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds, and non-positive input shows 00:00. For
     * example, 3725 gives 62 min 5 s, then 1 h 2 min, shown as 01:02:05, while 45 shows 00:45.
     * Hours appear only when above zero.
     */
    private fun initTime(diffTime: Long) {
        var sec = diffTime
        var min = 0L
        var hour = 0L
        if (sec > 0L) {
            if (sec < 60L) {
                hour = 0L
                min = 0L
            } else if (sec >= 60L) {
                min = sec / 60
                sec %= 60
                if (min >= 60) {
                    hour = min / 60
                    min %= 60
                } else {
                    hour = 0L
                }
            }
        } else {
            sec = 0L
            hour = 0L
            min = 0L
        }

        var timeStr: String = if (hour > 0L)
            "${format(hour)}:${format(min)}:${format(sec)}"
        else
            "${format(min)}:${format(sec)}"
        mTime.text = SpanUtils().append("监测时长：").append(timeStr)
            .setForegroundColor(resources.getColor(R.color.bluezi))
            .create()
    }

    /**
     * Pads to at least two digits; larger values keep all their digits, so 125 stays 125.
     */
    private fun format(value: Long): String {
        return String.format("%02d", value)
    }

    /**
     * Connection is judged by BleDataService.curDevice, not by the Ble instance's own connection
     * list.
     */
    internal fun isConnectDevice(): Boolean {
        return BleDataService.curDevice.value != null
    }

    /**
     * State 1 starts a scan, for example after turnOnBlueTooth succeeds; any other state shows a
     * toast and closes the popup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onBleStateEvent(event: BleStateEvent) {
        if (event.state == 1) {
            scanDiveces()
        } else {
            toast("手机蓝牙未打开")
            deviceSelectDialog.dismiss()
        }

    }

    /**
     * Closes whichever popup is open. An open scan popup also cancels a running scan by setting
     * isScanCancel before stopScan, so onStop returns without binding. When userInfoDialog exists,
     * the returned value is that dialog's visibility.
     */
    fun isShowDeviceSelectDialog(): Boolean {
        var isShow = deviceSelectDialog.isShow()
        if (isShow) {
            if (isScaning) {
                isScanCancel = true
                ble.stopScan()
            }
            deviceSelectDialog.dismiss()
        }
        if (userInfoDialog != null) {
            isShow = userInfoDialog!!.isShow()
            if (isShow) {
                userInfoDialog!!.dismiss()
            }
        }
        return isShow
    }

    /**
     * Sends the colon-free address of the first device connected through EcgApp.ble, or no address
     * when none is connected.
     */
    private fun getMsgCount() {
        var address = ""
        if (EcgApp.ble.connectedDevices.isNotEmpty()) {
            address = EcgApp.ble.connectedDevices[0].bleAddress.replace(":", "")
        }
        Apis.getMsgCount(address)
            .bindToLifecycle(this)
            .subscribe(MainHomeFragmentGetMsgCountClosure(this, requireContext()))
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When both codes equal 999, it reruns the profile check and then the same connect path as
        // the start button, without the recording branch.
        if (requestCode == 999 && resultCode == 999) {
            checkUserInfo {
                if (!isConnectDevice()) {
                    if (!ble.isBleEnable) {
                        ble.turnOnBlueTooth(requireActivity())
                    } else {
                        scanDiveces()
                    }
                }
            }
        }
    }

    /**
     * Layout inflated by BaseFragment, whose views initView then uses through synthetic
     * properties.
     */
    override fun getLayoutId() = R.layout.fragment_main_home
}
