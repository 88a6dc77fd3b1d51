/*
 * Hosts the app's four bottom tabs as fragments that are shown or hidden in one container, and
 * acts on launch intents that carry a tab index and push-message extras. `initView` registers a
 * Bluetooth state receiver and an EventBus subscription, checks login, then runs `processIntent`
 * to pick `curIndex` and possibly open screens or request reports. After that, `initBtns` wires
 * the tab buttons and shows the chosen tab through `changeFragment`. `onNewIntent` repeats this
 * routing, `onResume` keeps `BleDataService` running, and `onDestroy` undoes both registrations
 * from `initView`.
 */
package com.daltario.ecg.ui.main

import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.blankj.utilcode.util.IntentUtils
import com.blankj.utilcode.util.ServiceUtils
import com.gyf.immersionbar.ImmersionBar
import com.lxj.androidktx.core.putBoolean
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.toast
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CheckIsUpdate
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.event.BleStateEvent
import com.daltario.ecg.event.OpenKefuEvent
import com.daltario.ecg.isLogin
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.heartcheck.DataMgrActivity
import com.daltario.ecg.ui.heartcheck.data.DataListActivity
import com.daltario.ecg.ui.home.MyEquityListActivity
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.ImportMsgDialog
import com.daltario.ecg.ui.pop.NormalVipDialog
import com.daltario.ecg.utils.UmengUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import com.umeng.message.PushAgent
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.ext.clickNow
import net.torberex.library.util.NotificationPermissionUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.startActivity

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Copies every map entry into one Bundle stored under "datas". A null or empty map adds no
         * extra, so `processIntent` then gets a null bundle and only reads the tab index.
         * `FLAG_ACTIVITY_NEW_TASK` lets `ctx` be a non-activity context.
         */
        fun start(ctx: Context, datas: Map<String, String>?) {
            val intent = Intent(ctx, MainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            if (datas != null && datas.isNotEmpty()) {
                val bundle = Bundle()
                for (item in datas) {
                    bundle.putString(item.key, item.value)
                }
                intent.putExtra("datas", bundle)
            }
            ctx.startActivity(intent)
        }
    }

    override fun initBeforeSetView() {
        ImmersionBar.with(this)
            .transparentStatusBar()
            .statusBarDarkFont(false)
            .navigationBarColor(R.color.colorNavigation)
            .init()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    /**
     * Index into both `mStack` and `mTabBtns`, so it must stay within 0..3. It is set from the
     * "index" extra, which defaults to 0, and by `changeFragment`.
     */
    private var curIndex = 0
    /**
     * Time of the last back press that showed the exit toast. It starts at 0, so the first press
     * on the home tab always shows the toast.
     */
    private var firstTime: Long = 0

    /**
     * Holds the latest popup from `openKefuDialog`, so `onBackPressed` can close it before doing
     * anything else.
     */
    private var kefuDialog: BasePopupView? = null
    private var isYlVip: Boolean = false

    internal val anim: Animation by lazy {
        AnimationUtils.loadAnimation(this, R.anim.anim_home_tab)
    }

    /**
     * Looks up the tag first, so that after recreation the fragment the manager restored is reused
     * instead of a second copy being added. `changeFragment` tags fragments with their class
     * simple name, so each tag here must equal that name.
     */
    private val mainHomeFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("MainHomeFragment") ?: MainHomeFragment.instance()
    }

    private val mainDoctorListFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("DoctorListFragment")
            ?: DoctorListFragment.instance()
    }

    private val mainNewsFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("MainNewsFragment") ?: MainNewsFragment.instance()
    }

    private val myFragment: Fragment by lazy {
        supportFragmentManager.findFragmentByTag("MyFragment") ?: MyFragment.instance()
    }

    /**
     * Its order must match `mTabBtns`: tab button i shows fragment i.
     */
    private val mStack: Array<Fragment> by lazy {
        arrayOf(
            mainHomeFragment,
            mainDoctorListFragment,
            mainNewsFragment,
            myFragment
        )
    }
    /**
     * Resolved on first access, so the layout from `getLayoutId` must already be set when this is
     * first read.
     */
    private val mTabBtns: Array<ImageButton> by lazy {
        arrayOf(
            findViewById(R.id.mHomeTab),
            findViewById(R.id.mExpertTab),
            findViewById(R.id.mNewsTab),
            findViewById<ImageButton>(R.id.mMyTab)
        )
    }

    /**
     * `processIntent` updates `curIndex`, and clicking that tab runs the click closure set in
     * `initBtns` to switch to it.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        processIntent(intent)
        mTabBtns[curIndex].performClick()
    }

    private fun showNormalDialog() {
        XPopup.Builder(this)
            .asCustom(
                NormalVipDialog(this) {
                    startActivity<MyEquityListActivity>()
                })
            .show()
    }

    private fun showYlVipDialog() {
        XPopup.Builder(this)
            .asCustom(
                CommonDialog.create(this,
                    "尊敬的示例VIP会员，您可拨打客服电话4001234567，进行专家预约，享受心内专家电话咨询服务。",
                    "放弃拨打",
                    "确认拨打", {
                    startActivity(IntentUtils.getDialIntent("4001234567"))
                }))
            .show()
    }

    /**
     * Without an "index" extra the home tab is chosen. The two `when` blocks run one after the
     * other, so one message can be marked read and also routed; for example, type "40" calls
     * `readMsg` with `notice_id` and then `getStaticReport` with `recordId`.
     */
    private fun processIntent(intent: Intent) {
        curIndex = intent.getIntExtra("index", 0)
        if (intent.getBooleanExtra("toStaticReportList", false)) {
            startActivity<DataListActivity>("toStatic" to true)
        }
        val bundle = intent.getBundleExtra("datas")
        bundle?.let {
            val messageType = it.getString("messageType")
            messageType?.let {
                when (it) {
                    "2", "4", "40" -> {//阅读消息
                        val noticeId = bundle.getString("notice_id")
                        noticeId?.let {
                            // Subscribes with no handlers, so the result is ignored; the request
                            // is tied to this activity's lifecycle.
                            Apis.readMsg(noticeId)
                                .bindToLifecycle(this)
                                .subscribe()
                        }
                    }
                }
                when (it) {
                    "40", "6" -> {//获取静态报告
                        // Types "40" and "6" require `recordId`; a missing value throws here.
                        val recordId = bundle.getString("recordId")!!
                        getStaticReport(messageType, recordId)
                    }
                    "4" -> {
                        val recordId = bundle.getString("recordId")
                        getReportData(recordId)
                    }
                    "2" -> {//上传报告
                        // Type "2" opens `DataMgrActivity` only when `BleDataService` reports a
                        // current device; otherwise only a toast is shown.
                        if (BleDataService.curDevice.value != null) {
                            startActivity<DataMgrActivity>()
                        } else {
                            toast("请连接设备后上传报告")
                        }
                    }
                    "7" -> {
                        val recordId = bundle.getString("recordId")
                        getAutoReport(recordId)
                    }
                }
            }
        }

    }

    /**
     * `recordId` must be non-null, or `!!` throws before any request is made.
     */
    private fun getAutoReport(recordId: String?) {
        Apis.getAutoReport(recordId!!)
            .bindToLifecycle(this)
            .subscribe(MainActivityGetAutoReportClosure(context))
    }

    private fun getReportData(recordId: String?) {
        Apis.getReportData(recordId!!)
            .bindToLifecycle(this)
            .subscribe(MainActivityGetReportDataClosure(this, getLoading()))
    }

    /**
     * `lx` passes the message type ("40" or "6") on to the closure along with the response.
     */
    private fun getStaticReport(lx: String, recordId: String) {
        Apis.getReportStaticList(1, recordId, 10)
            .bindToLifecycle(this)
            .subscribe(MainActivityGetStaticReportClosure(this, lx))
    }

    /**
     * The receiver and EventBus are registered before the login check, so the unconditional
     * unregister calls in `onDestroy` always have a matching registration, even on the logged-out
     * path that returns early.
     */
    override fun initView(savedInstanceState: Bundle?) {
        val pushAgent = PushAgent.getInstance(context)
        pushAgent.onAppStart()
        val filter = IntentFilter().apply {
            addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
        }
        registerReceiver(bleListenerReceiver, filter)
        EventBus.getDefault().register(this)
        if (!isLogin()) {
            EcgApp.logOut()
            return
        }
        processIntent(intent)
        initBtns()
        CheckVersionUtils(this, false).checkVersion()
        checkIsUpdate()
        // The flag is set before the dialog opens, so the prompt appears at most once. If
        // notifications are already enabled, the flag stays false and the check repeats on later
        // launches.
        if (!sp().getBoolean("isNotification", false)) {
            if (!NotificationPermissionUtil.getInstance().isNotificationEnabled(this)) {
                sp().putBoolean("isNotification", true)
                XPopup.Builder(this)
                    .asCustom(
                        CommonDialog.create(this, "检测到您没有打开通知权限，是否去打开", "取消", "确定", {
                            NotificationPermissionUtil.getInstance().openPsermission(this)
                        })).show()
            }
        }
    }

    private fun checkIsUpdate() {
        Apis.checkIsUpdate()
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<CheckIsUpdate>(this) {
                override fun onSucc(t: CheckIsUpdate) {
                    // Only an `audit` value of "1" shows the message dialog; any other value does
                    // nothing.
                    if (t.audit == "1") {
                        XPopup.Builder(this@MainActivity)
                            .asCustom(ImportMsgDialog(this@MainActivity, t.title, t.content))
                            .show()
                    }
                }
            })
    }

    override fun onResume() {
        super.onResume()
        // Restarts the BLE service each time the activity resumes and finds it stopped. From API
        // 26 on, `startForegroundService` is needed, and the service must then call
        // `startForeground` promptly.
        if (!ServiceUtils.isServiceRunning(BleDataService::class.java)) {
            val serviceIntent = Intent(applicationContext, BleDataService::class.java)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
        }
    }

    private fun initBtns() {
        // Each button gets a closure holding its own index. Only the button at `curIndex` triggers
        // `changeFragment` here, so just that tab's fragment is added at first.
        mTabBtns.forEachIndexed { index, btn ->
            btn.clickNow(MainActivityTabClickClosure(index, this))
            if (curIndex == index) {
                changeFragment(index)
            }
        }
    }

    internal fun getVipPath() {
        Apis.getVipPath()
            .bindToLifecycle(this)
            .subscribe(MainActivityGetVipPathClosure(this))
    }

    internal fun changeFragment(index: Int) {
        // Index 0 sends event "24", index 2 sends "26", and indexes 1 and 3 both send "27".
        UmengUtils.onEvent(this, when (index) {
            0 -> "24"
            2 -> "26"
            else -> "27"
        })
        curIndex = index
        val transaction = supportFragmentManager.beginTransaction()
        mTabBtns.forEach {
            it.isSelected = false
        }
        // The target fragment is shown, or added with its class name as tag, and may reach
        // RESUMED. Every other added fragment is hidden and held at STARTED, so only the visible
        // tab gets `onResume`. For example, with index 2, fragments 0, 1 and 3 (if added) are
        // hidden and capped, while fragment 2 is shown.
        mStack.forEachIndexed { i, fragment ->
            if (i == index) {
                if (fragment.isAdded) {
                    transaction.show(fragment)
                } else {
                    transaction.add(R.id.mContent, fragment, fragment.javaClass.simpleName)
                }
                transaction.setMaxLifecycle(fragment, Lifecycle.State.RESUMED)
            } else {
                if (fragment.isAdded) {
                    transaction.setMaxLifecycle(fragment, Lifecycle.State.STARTED)
                    transaction.hide(fragment)
                }
            }
        }
        mTabBtns[index].isSelected = true
        // Allows commits after state saving, such as from `onNewIntent`, without throwing. The
        // cost is that such a change may not survive restoration.
        transaction.commitAllowingStateLoss()
    }

    /**
     * Only the final ON and OFF states are handled; TURNING_ON, TURNING_OFF and the default of 0
     * fall through. Subscribers receive 1 for on and 0 for off.
     */
    private val bleListenerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == BluetoothAdapter.ACTION_STATE_CHANGED) {
                when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0)) {
                    BluetoothAdapter.STATE_ON -> {
                        toast("蓝牙已打开，正在为您搜索设备，请稍后")
                        EventBus.getDefault().post(BleStateEvent(1))
                    }
                    BluetoothAdapter.STATE_OFF -> {
                        toast("蓝牙已关闭")
                        EventBus.getDefault().post(BleStateEvent(0))
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        unregisterReceiver(bleListenerReceiver)
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    /**
     * Back presses are handled in order: close the support dialog, then return to the home tab,
     * then let the home fragment's device dialog consume the press, then apply the two-press exit.
     */
    override fun onBackPressed() {
        if (kefuDialog != null && kefuDialog!!.isShow) {
            kefuDialog?.dismiss()
            return
        }
        if (curIndex != 0) {
            changeFragment(0)
            return
        }
        // The cast assumes the home slot always holds a `MainHomeFragment`.
        if ((mainHomeFragment as MainHomeFragment).isShowDeviceSelectDialog()) {
            return
        }
        val secondTime = System.currentTimeMillis()
        // Example: a press at 10000 ms with `firstTime` 0 shows the toast and stores 10000. A
        // press at 11500 (gap 1500) exits. A press at 12500 instead (gap 2500) shows the toast
        // again.
        if (secondTime - firstTime > 2000) {
            toast("再按一次返回退出")
            firstTime = secondTime
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Each `OpenKefuEvent` builds a new popup and replaces the stored reference, so
     * `onBackPressed` sees only the latest one.
     */
    @Subscribe
    fun openKefuDialog(event: OpenKefuEvent) {
        kefuDialog = XPopup.Builder(this)
            .asCustom(CommonDialog.create(this,
                "尊敬的用户，您在使用中有任何问题或咨询建议可随时拨打客服电话4001234567。",
                "放弃拨打",
                "确认拨打", {
                UmengUtils.onEvent(this, "23")
                startActivity(IntentUtils.getDialIntent("4001234567"))
            })).show()
    }
}
