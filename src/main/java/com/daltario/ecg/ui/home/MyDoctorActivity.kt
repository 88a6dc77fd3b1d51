/*
 * Runs a doctor-side consultation chat screen. It shows messages in a reversed list and loads
 * older pages on pull-to-refresh. It polls for new messages every 10 seconds and counts down the
 * consultation time every second. Text replies and ECG reports picked in SelectReportActivity are
 * sent through Apis. Each request is bound to the activity lifecycle and handed to a
 * MyDoctorActivity* subscriber object that receives this activity. The tickers only act once
 * consultId, newTime, isStartDoc and isRealStarTime hold values, and the header button's behaviour
 * depends on whether consultId is set.
 */
package com.daltario.ecg.ui.home

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toDateString
import com.lxj.androidktx.core.visible
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.core.BasePopupView
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.home.report.SelectReportActivity
import com.daltario.ecg.ui.pop.CommonDialog
import com.daltario.ecg.ui.pop.FinishDocDialog
import com.daltario.ecg.ui.pop.FinishTimesUPVipDialog
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_my_doctor.*
import net.torberex.library.base.ui.BaseTakePhotoActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import org.jetbrains.anko.startActivityForResult

class MyDoctorActivity : BaseTakePhotoActivity() {
    /**
     * Created on first access, so the adapter is only built when initView assigns it to mListView.
     */
    val adapter by lazy { MyDoctorActivityMessageAdapter(this) }
    private var disposable: Disposable? = null
    private var isPatientPhone = false
    private var menuDialog: BasePopupView? = null
    private var imgDialog: BasePopupView? = null
    /**
     * Starts at 0, so pull-to-refresh stops at once until totalPage is set above page.
     */
    var totalPage: Int = 0
    var consultId = ""
    var newTime = ""
    var page = 1
    private var timeDisposable: Disposable? = null
    /**
     * Remaining consultation time in milliseconds: 1000 * 60 * 15 = 900000, which is 15 minutes.
     */
    var lastTime: Long = 1000 * 60 * 15
    var isRealStarTime = false//是否显示计时
    var isStartDoc = false//是否开始 计时

    var onlineRemainTimes: String = ""

    override fun getLayoutId() = R.layout.activity_my_doctor

    /**
     * Fetches an automatic report by id; the result and the loading dialog go to
     * MyDoctorActivityGetAutoDetailClosure.
     */
    fun getAutoDetail(reportId: String) {
        Apis.getAutoReport(reportId)
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetAutoDetailClosure(this, context, getLoading()))
    }

    override fun initView(savedInstanceState: Bundle?) {
        // With an active consultId, the button asks for confirmation and then ends the
        // consultation with code "1". Without one it just closes the screen.
        mHeaderBar.rightTv.click {
            if (consultId.isNotEmpty())
                XPopup.Builder(this).asCustom(
                        CommonDialog.create(this, "您是否确认结束咨询？", "取消", "确认", {
                            Apis.stopConsultDoc(consultId, "1")
                                    .bindToLifecycle(this)
                                    .subscribe(MyDoctorActivityEndConsultSubscriber(this, context, getLoading()))
                        }))
                        .show()
            else
                finish()
        }

        //实现数据源的倒置，意味着第一个数据在底部显示，，，布局还是从上到下显示
        val layoutManager = LinearLayoutManager(context)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        // Because the layout is reversed, adapter position 0 sits at the bottom, so the newest
        // message shows at the bottom and older pages extend upward.
        layoutManager.setReverseLayout(true);//列表翻转
        mListView.setLayoutManager(layoutManager)

        mListView.adapter = adapter
        // Runs after the adapter is attached, so the first check result can populate the list.
        checkDoc()


        //输入框的监听
        mContentEt.addTextChangedListener(object : DefaultTextWatcher() {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Null or empty text shows the add button; any character swaps it for the send
                // button.
                if (s == null || s.isEmpty()) {
                    mAddBtn.visible()
                    mSendBtn.gone()
                } else {
                    mSendBtn.visible()
                    mAddBtn.gone()
                }
            }
        })
        // Focusing the input hides the extra panel toggled by mAddBtn, so the keyboard and panel
        // are not shown together.
        mContentEt.setOnFocusChangeListener { view, hasFocus ->
            if (hasFocus && linBottom.visibility == View.VISIBLE) {
                linBottom.visibility = View.GONE
            }
        }
        //按钮的监听
        mSendBtn.click {
            val content = mContentEt.text.toString()
            // Only empty text is skipped; the input is not cleared here.
            if (content.isNotEmpty()) {
                addContent(content)
            }
        }

        //调用患者
        requestCall.click {
            getPatientPhone()
        }
        //选择报告
        imgReport.click {
            // Request code 888 is matched in onActivityResult to send the chosen report.
            startActivityForResult<SelectReportActivity>(888)
        }
        mAddBtn.click {
            if (linBottom.visibility == View.VISIBLE) {
                linBottom.visibility = View.GONE
            } else {
                linBottom.visibility = View.VISIBLE
            }
        }

        //数据刷新的监听
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                // Each pull loads the next page only while more remain. With page 1 and totalPage
                // 3, two pulls load pages 2 and 3, and a third pull just stops the spinner.
                if (page < totalPage) {
                    //每次刷新+1页
                    page++
                    getData()

                } else {
                    mRefreshView.setRefreshing(false)
                }
            }
        })


        //消息接口10S请求一次
        disposable = Flowable.interval(0, 10, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    // The interval emits once immediately, then every 10 seconds on the main
                    // thread. Ticks that fail the condition do nothing, and the timer itself keeps
                    // running.
                    if (consultId.isNotEmpty() && newTime.isNotEmpty() && isStartDoc)//有咨询id、有最新时间且正在计时才请求
                        getDataWithTime()
                }


        //倒计时 每秒走一次
        timeDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS, AndroidSchedulers.mainThread())
                .bindToLifecycle(this)
                .subscribe {
                    //如果已经有时间了  就开始倒计时
                    if (isRealStarTime) {
                        //剩余时间不为0 就执行  不然就是代表咨询结束了
                        textTime.visible()
                        // isStartDoc separates a running consultation from one already ended,
                        // while isRealStarTime only controls whether the timer text is shown.
                        if (isStartDoc) {
                            if (lastTime > 0) {
                                // The first tick fires at once and subtracts a second, so the
                                // display starts one second below the stored remaining time.
                                lastTime -= 1000
                                textTime.text = "咨询中 ${lastTime.toDateString("mm:ss")}"
                            } else {
                                // Clearing isStartDoc here means the time-up stop request is sent
                                // only once; later ticks fall into the else branch.
                                isStartDoc = false


                                // Clamped so the value never goes negative if it was not a
                                // multiple of 1000.
                                lastTime = 0
                                textTime.text = "咨询已结束"
                                //这里时间走完 就要去 调用接口 来结束了
                                Apis.stopConsultDoc(consultId, "3", "Y")
                                        .bindToLifecycle(this)
                                        .subscribe(MyDoctorActivityTimeUpSubscriber(this, context, getLoading()))
                            }
                        } else {

                            textTime.text = "咨询已结束"


                        }
                    } else {
                        //不显示时间  代表没有开始的 情况
                        textTime.gone()
                    }
                }
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. Its confirm callback starts a new
     * consultation through addDoctor.
     */
    fun finishDocDialog(onlineRemainTimes: String) {
        XPopup.Builder(this)
                .dismissOnBackPressed(false).dismissOnTouchOutside(false)//不可点击
                .asCustom(FinishDocDialog(onlineRemainTimes, this) {

                    addDoctor()
                }).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Both interval subscriptions are also bound to the lifecycle; disposing them here again
        // is harmless.
        dispose()
    }

    private fun dispose() {
        disposable?.dispose()
        timeDisposable?.dispose()
    }


    /**
     * Queries the doctor consultation state; the result goes to MyDoctorActivityCheckDocClosure.
     */
    private fun checkDoc() {
        Apis.checkByConsultByDoc()
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityCheckDocClosure(this))
    }

    private fun getPatientPhone() {
        Apis.getPatientPhone()
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetPatientPhoneClosure(this, context, getLoading()))


    }

    private fun addContent(content: String) {
        Apis.addReplyByConsultDoc(consultId, content)
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityAddContentClosure(this, context,
                        getLoading()))
    }

    /**
     * Sends a reply with no text, only a report id, tagged "static" or "dynamic" to match the id
     * chosen in onActivityResult.
     */
    private fun addReport(reportId: String, isStatic: Boolean) {
        Apis.addReplyByConsultDoc(consultId, null, reportId,
                if (isStatic) {
                    "static"
                } else "dynamic")
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityAddReportClosure(this, context,
                        getLoading()))

    }


     /**
      * Public so FinishDocDialog's callback in finishDocDialog can start a new consultation.
      */
     fun addDoctor() {
        Apis.addByConsultByDoc()
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityAddDoctorClosure(this, context))
    }


    fun getCardInfo() {
        Apis.getCardType()
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetCardInfoClosure(this, getLoading()))
    }

    /**
     * The upgrade dialog's callback requests the VIP path via getVipPath.
     */
    fun showFinishTimes() {
        XPopup.Builder(this)
                .asCustom(FinishTimesUPVipDialog(this) {
                    getVipPath()
                }).show()
    }

    private fun getVipPath() {
        Apis.getVipPath()
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetVipPathClosure(this))
    }

     /**
      * Requests the page currently held in page. isNotShowEnd defaults to false and is passed
      * unchanged to the subscriber.
      */
     fun getData(isNotShowEnd: Boolean = false) {
        Apis.detailsByConsultDoc(page)
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetDataClosure(this, isNotShowEnd))
    }

    /**
     * Fetches only messages relative to newTime, which is why the 10-second poll requires newTime
     * to be non-empty.
     */
    private fun getDataWithTime() {
        Apis.detailsByConsultTime(newTime)
                .bindToLifecycle(this)
                .subscribe(MyDoctorActivityGetDataWithTimeClosure(this))
    }

    //控制图标显示
    fun isVisiblePatientPhone(noticeNum: String) {
        // Only the exact string "0" shows the call button; any other value, including empty, hides
        // it.
        isPatientPhone = noticeNum == "0"
        if (isPatientPhone) {
            requestCall.visible()
        } else
            requestCall.gone()
    }

    override fun takeSuccs(images: MutableList<String>) {


    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Ignores cancelled results, other request codes and missing data.
        if (resultCode == Activity.RESULT_OK && requestCode == 888 && data != null) {
            val report = data.getParcelableExtra<ReportData>("report")
            val isStatic = data.getBooleanExtra("isStatic", false)
            if (report != null)
                // A static report is sent by its static_record_id, a dynamic one by its id.
                addReport(if (isStatic) report.static_record_id else report.id, isStatic)
        }
    }

    /**
     * Back closes an open image dialog first, then an open menu dialog, and only then leaves the
     * screen.
     */
    override fun onBackPressed() {
        if (imgDialog != null && imgDialog!!.isShow()) {
            imgDialog!!.dismiss()
        } else if (menuDialog != null && menuDialog!!.isShow()) {
            menuDialog!!.dismiss()
        } else {
            super.onBackPressed()
        }
    }



}
