/*
 * Shows two report-list fragments behind a two-tab segment and swaps them with show/hide
 * transactions, so only the visible one is resumed. The report helpers fetch a record's data and
 * open ReportPdfActivity with a fixed base URL plus a path from the response. Results from
 * PayVM.aliPayData and PayVM.wxPayData go to doPaySuccess, which calls payReturn on the fragment
 * of the selected tab. Both observers are registered in initView and removed in onDestroy.
 * mToAscDoc checks the card type and either opens MyDoctorActivity or offers a membership purchase
 * dialog.
 */
package com.daltario.ecg.ui.heartcheck.data

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.AdaptScreenUtils
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.runOnUIThread
import com.lxj.androidktx.core.startActivity
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.pay.AliPayResult
import com.lxj.androidktx.pay.PayVM
import com.lxj.xpopup.XPopup
import com.qmuiteam.qmui.widget.QMUITabSegment
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.CardType
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.api.vipPath
import com.daltario.ecg.bean.AutoReportData
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.WebViewActivity
import com.daltario.ecg.ui.home.MyDoctorActivity
import com.daltario.ecg.ui.main.WebVipActivity
import com.daltario.ecg.ui.pop.CommonDialog
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_data_list.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class DataListActivity : BaseActivity() {
	/**
	 * Read from the intent with a default of false; true makes initView select tab 1 instead of
	 * tab 0.
	 */
	private val toStatic by lazy { intent.getBooleanExtra("toStatic",false) }
	
	fun showDialog(type:String,msg:String,title:String,recordId:String){
		// The work is posted through runOnUIThread, so callers on any thread end up showing the
		// dialog on the main thread.
		runOnUIThread(DataListActivityShowDialogClosure(type,this,title,msg,recordId))
	}
	
	/**
	 * Looking the fragment up by tag first reuses the one the fragment manager restored after
	 * recreation. The tag matches the simpleName that changeFragment passes to add.
	 */
	private val reportListFragment by lazy { supportFragmentManager.findFragmentByTag("ReportListFragment") ?: ReportListFragment.instance() }
	private val reportStaticListFragment by lazy {
		supportFragmentManager.findFragmentByTag("ReportStaticListFragment") ?:ReportStaticListFragment.instance()
	}
	/**
	 * Only a successful result acts; a failed Alipay result is ignored without feedback.
	 */
	private val aliObserver = Observer<AliPayResult> {
		if (it.isSuccess) doPaySuccess()
		
	}
	internal fun getReportData(recordId: String) {
		Apis.getReportData(recordId)
			.bindToLifecycle(this)
			.subscribe(object : RxSubscriber<ReportData>(this, getLoading()) {
				override fun onSucc(t: ReportData) {
					ReportPdfActivity.start(
						context,
						Apis.url("https://reports.example:8091") + t.reportFilePath,
						t.name,
						t.fileCreateTime
					)
				}
			})
	}
	
	private fun doPaySuccess(){
		// Tab index 1 maps to mStack[1] (static) and index 0 to mStack[0], because mStack is built
		// in tab order.
		if(mTabSegment.selectedIndex == 1){
			(mStack[1] as ReportStaticListFragment).payReturn()
		}else if(mTabSegment.selectedIndex == 0){
			(mStack[0] as ReportListFragment).payReturn()
		}
	}
	
	/**
	 * The caller's context drives both the subscriber and the PDF launch; the path comes from
	 * t.result rather than reportFilePath.
	 */
	internal fun getReport(recordId: String,context: Context) {
		Apis.getAutoReport(recordId)
			.bindToLifecycle(this)
			.subscribe(object : RxSubscriber<AutoReportData>(context) {
				override fun onSucc(t: AutoReportData) {
					ReportPdfActivity.start(
						context,
						Apis.url("https://reports.example:8091") + t.result,
						t.name,
						t.fileCreateTime
					)
				}
			})
	}
	
	/**
	 * The PDF path depends on type: "40" uses reportFilePath and "6" uses autoreport_path_doctor.
	 * Any other type yields the bare base URL. Only the first entry is used, and an empty datas
	 * list opens nothing.
	 */
	internal fun getStaticReport(type: String, recordId: String, context: Context) {
		Apis.getReportStaticList(1, recordId, 10)
			.subscribe(object : RxSubscriber<ReportData>(context) {
				override fun onSuccFullData(t: ApiResponse<ReportData>) {
					if (t.datas.size > 0)
						ReportPdfActivity.start(
							context,
							Apis.url("https://reports.example:8091") + when (type) {
								"40" -> t.datas[0].reportFilePath
								"6" -> t.datas[0].autoreport_path_doctor
								else -> ""
							},
							t.datas[0].name,
							t.datas[0].fileCreateTime
						)
				}
			})
	}
	private val wxObserver = Observer<Any?> {
		// A null value is treated as a failed payment, and the error text is read from
		// PayVM.wxPayData.errMsg.
		if (it == null) {
			toast(PayVM.wxPayData.errMsg)
		} else {
			doPaySuccess()
		}
	}
	
	override fun getLayoutId(): Int {
		return R.layout.activity_data_list
	}
	
	
	override fun initView(savedInstanceState: Bundle?) {
		
		mHeaderBar.getRightImg().click {
			WebViewActivity.startNote(this@DataListActivity)
		}
		
		// Clearing the segment first keeps the two tabs from being added again if initView runs
		// more than once.
		mTabSegment.reset()
		mTabSegment.setTabTextSize(AdaptScreenUtils.pt2Px(14f))
		mTabSegment.setDefaultNormalColor(0xff999999.toInt())
		mTabSegment.setDefaultSelectedColor(0xff202020.toInt())
		mTabSegment.setTypefaceProvider(object : QMUITabSegment.TypefaceProvider {
			override fun isSelectedTabBold(): Boolean {
				return true
			}
			
			override fun isNormalTabBold(): Boolean {
				return false
			}
			
			override fun getTypeface(): Typeface? {
				return null
			}
			
		})
		mTabSegment.setIndicatorDrawable(getDrawable(R.drawable.ic_news_indicator))
		
		mTabSegment.mode = QMUITabSegment.MODE_FIXED  //设置tabsegment的模式
		
		val tab1 = QMUITabSegment.Tab("动态报告")
		val tab2 = QMUITabSegment.Tab("静态报告")
		
		mTabSegment.addTab(tab1)
		mTabSegment.addTab(tab2)
		
		mTabSegment.addOnTabSelectedListener(object : QMUITabSegment.OnTabSelectedListener {
			override fun onTabSelected(index: Int) {
				changeFragment(index)
			}
			
			override fun onTabUnselected(index: Int) {}
			
			override fun onTabReselected(index: Int) {}
			
			override fun onDoubleTap(index: Int) {}
		})
		// selectTab fires onTabSelected, which calls changeFragment, so the first fragment is
		// added here. This must come after the listener is registered, or no fragment would be
		// shown.
		mTabSegment.selectTab(if(toStatic)1 else 0)
		PayVM.aliPayData.observe(this, aliObserver)
		PayVM.wxPayData.observe(this, wxObserver)
		mToAscDoc.click {
			getCardInfo()
		}
	}
	
	private fun getCardInfo(){
		Apis.getCardType()
			.bindToLifecycle(this)
			.subscribe(object : RxSubscriber<CardType?>(this) {
				override fun onSucc(t:CardType?) {
					// Any non-null card whose isVIP is not "0" counts as a member; null goes to
					// the purchase dialog.
					if(t != null && t.isVIP!="0") {
						startActivity<MyDoctorActivity>()
					}else{
						showNotVipDialog()
					}
				}
			})
	}
	
	protected fun showNotVipDialog(){
		XPopup.Builder(this).asCustom(
			CommonDialog.create(this@DataListActivity,"您还未成为会员，请开通会员，体验专属权益！立即开通","取消","立即购买",{
				getVipPath()
			})
		).show()
	}
	
	private fun getVipPath(){
		Apis.getVipPath()
			.bindToLifecycle(this)
			.subscribe(object : RxSubscriber<vipPath>(this) {
				override fun onSucc(t:vipPath) {
					WebVipActivity.start(this@DataListActivity,t.skipPath)
				}
				
				override fun onFail(code: Int, msg: String) {}
			})
	}
	
	/**
	 * Fragments are hidden rather than removed, which keeps their state. setMaxLifecycle caps
	 * hidden ones at STARTED while the chosen one may reach RESUMED.
	 */
	private fun changeFragment(index: Int) {
		val transaction = supportFragmentManager.beginTransaction()
		mStack.forEachIndexed { i, baseFragment ->
			if (i == index) {
				if (baseFragment.isAdded) {
					transaction.show(baseFragment)
				} else {
					transaction.add(R.id.mContent, baseFragment, baseFragment.javaClass.simpleName)
				}
				transaction.setMaxLifecycle(baseFragment, Lifecycle.State.RESUMED)
			} else {
				if (baseFragment.isAdded) {
					transaction.setMaxLifecycle(baseFragment, Lifecycle.State.STARTED)
					transaction.hide(baseFragment)
				}
			}
		}
		
		// commitAllowingStateLoss does not throw if the switch happens after the activity state
		// has been saved.
		transaction.commitAllowingStateLoss()
	}
	
	override fun onBackPressed() {
		// Back only leaves the screen when both fragments return false from isShowDialog; reading
		// them here also creates any lazy fragment not yet built.
		if(!(reportListFragment as ReportListFragment).isShowDialog() && !(reportStaticListFragment as ReportStaticListFragment).isShowDialog()) {
			super.onBackPressed()
		}
	}
	
	override fun onDestroy() {
		super.onDestroy()
		PayVM.aliPayData.removeObserver(aliObserver)
		PayVM.wxPayData.removeObserver(wxObserver)
	}
	
	/**
	 * Index order must match the tabs: 0 is the dynamic list and 1 is the static list.
	 */
	internal val mStack: Array<Fragment> by lazy { arrayOf(reportListFragment, reportStaticListFragment) }
	
	companion object {
		fun logicShowDialog(type:String,msg:String,title:String,recordId:String,context: DataListActivity) {
			context.showDialog(type,msg,title,recordId)
		}
	}

}
