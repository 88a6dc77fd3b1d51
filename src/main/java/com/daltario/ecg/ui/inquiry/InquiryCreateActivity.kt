/*
 * Collects what is needed to create a consultation: the consulting user and a report, each picked
 * in another activity and returned through onActivityResult, plus a description of up to 500
 * characters and up to five attached images. Tapping create runs checkParams, which either submits
 * at once or first uploads the chosen image files through Apis.saveImgs. A payment path also
 * exists: the bottom popup picks a pay method and calls createOrder, and the PayVM observers
 * registered in initView call doCreate once WeChat or Alipay reports success. curUser and
 * curReport are shared by validation and submission and are set only from activity results.
 */
package com.daltario.ecg.ui.inquiry

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputFilter
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.click
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.androidktx.pay.PayVM
import com.lxj.xpopup.core.BottomPopupView
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.bean.InquiryUser
import com.daltario.ecg.bean.ReportData
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_inquiry_create.*
import kotlinx.android.synthetic.main.item_check_list.view.*
import net.torberex.library.base.adapter.ImageAddAdapter
import net.torberex.library.base.adapter.ImageItem
import net.torberex.library.base.ui.BaseTakePhotoActivity
import net.torberex.library.base.ui.getLoading
import net.torberex.library.base.widgets.DefaultTextWatcher
import net.torberex.library.base.widgets.GridDividerItemDecoration
import org.jetbrains.anko.startActivityForResult
import java.util.Date

class InquiryCreateActivity : BaseTakePhotoActivity() {

    /**
     * Read lazily from the launching intent, so the extra is fetched once on first use and then
     * reused.
     */
    internal val doctorId by lazy {
        intent.getStringExtra("doctorId")
    }
    internal val goodsId by lazy {
        intent.getStringExtra("goodsId")
    }
    /**
     * Stay null until the matching picker activity returns RESULT_OK with data. checkParams
     * refuses to submit while either one is null.
     */
    private var curUser : InquiryUser?=null
    private var curReport : ReportData?=null

    /**
     * Image limit, shared by the adapter and the add-button handler that computes how many more
     * photos may be taken.
     */
    private val max = 5
    /**
     * The list starts with one BTN_ADD item, so the add button is the only entry before any photo
     * is chosen.
     */
    private val imgAdapter by lazy {
        val list = mutableListOf<ImageItem>().apply {
            add(ImageItem(ImageItem.BTN_ADD))
        }
        ImageAddAdapter(list, max)
    }
    internal var imgs = ""
    override fun getLayoutId(): Int = R.layout.activity_inquiry_create

    override fun initView(savedInstanceState: Bundle?) {
        mUserNameTv.click {
            startActivityForResult<InquiryUserListActivity>(999)
        }
        mSelectReportBtn.click {
            startActivityForResult<InquiryReportListActivity>(888)
        }
        mCreateBtn.click {
            checkParams()
        }
        initContent()
        initImgList()
        // Both payment results end in doCreate on success, so creation follows payment without a
        // second tap.
        PayVM.aliPayData.observe(this){
          if (it.isSuccess){
              toast("支付成功")
              doCreate()
          }
        }
        PayVM.wxPayData.observe(this){
           // A null WeChat result counts as failure, and the error text is read from the same
           // LiveData object.
           if (it == null){
               toast(PayVM.wxPayData.errMsg)
           }else{
               toast("支付成功")
               doCreate()
           }
        }
    }

    /**
     * The chosen pay type is handed to the subscriber closure together with a loading dialog tied
     * to this activity.
     */
    internal fun createOrder(goodsId: String, payType: String) {
        Apis.createOrder(goodsId)
            .bindToLifecycle(this)
            .subscribe(InquiryCreateActivityCreateOrderClosure(payType, this, getLoading(this, "正在创建订单")))
    }

    internal fun wxpay(orderId : String) {
        Apis.wxpay(orderId)
            .bindToLifecycle(this)
            .subscribe(InquiryCreateActivityWxpayClosure(this,getLoading(this,"微信支付..")))
    }

    internal fun alipay(orderId : String) {
        Apis.alipay(orderId)
            .bindToLifecycle(this)
            .subscribe(InquiryCreateActivityAlipayClosure(this,getLoading(this,"支付宝支付..")))
    }

    private fun initContent() {
        // The length filter caps input at 500 characters, matching the counter below. Typing 12
        // characters shows "12/500", and null text counts as 0.
        mContentEt.filters = arrayOf(InputFilter.LengthFilter(500))
        mContentEt.addTextChangedListener(object : DefaultTextWatcher(){
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                mContentCount.text = "${s?.length?:0}/500"
            }
        })
    }

    private fun initImgList() {
        mImgs.vertical(5)
        mImgs.addItemDecoration(
            GridDividerItemDecoration(AdaptScreenUtils.pt2Px(5f), Color.TRANSPARENT)
        )
        mImgs.adapter = imgAdapter

        imgAdapter.setOnItemChildClickListener { _, view, position ->
            when (view.id) {
                R.id.btn_delete->{
                    imgAdapter.delImage(position)
                }
                R.id.btn_add->{
                    // Remaining capacity passed to the photo picker: with 2 images already added,
                    // 5 - 2 = 3 more may be taken.
                    val canTakeMax = max - imgAdapter.images.size
                    showAlertView(canTakeMax)
                }
            }
        }
    }

    /**
     * Checks run in a fixed order (user, report, description), so only the first missing field is
     * reported.
     */
    private fun checkParams() {
        when {
            curUser==null -> toast("请选择咨询人")
            curReport==null -> toast("请选择报告")
            mContentEt.text.toString().isEmpty() -> toast("请填写病情描述")
            else -> {
                val list = mutableListOf<String>()
                imgAdapter.images.forEach {
                    // Items with a null filePath are skipped by returning from that lambda call,
                    // so only real files are uploaded.
                    list.add(it.filePath?:return@forEach)
                }
                // With no files, the image field is cleared and creation proceeds without any
                // upload.
                if (list.isEmpty()){
                    imgs = ""
                    doCreate()
                }else{
                    Apis.saveImgs(list).bindToLifecycle(this)
                        .subscribe(InquiryCreateActivityUploadImagesSubscriber(this,context,getLoading(this,"正在上传图片")))
                }
            }
        }
    }

    internal fun doCreate() {
        // The !! operators assume the report and user were already picked; checkParams confirms
        // this before it starts either path.
        Apis.createInquiry(doctorId,mContentEt.text.toString(),curReport!!.id,curUser!!,imgs)
            .bindToLifecycle(this)
            .subscribe(InquiryCreateActivityDoCreateClosure(this,context, getLoading(this, "正在创建问诊")))
    }

    override fun takeSuccs(images: MutableList<String>) {
        val list = mutableListOf<ImageItem>()
        images.forEach {
            list.add(ImageItem(ImageItem.IMAGE,it))
        }
        // New images go in at data.size - 1, just before the last item. With data [photo, add],
        // size 2 inserts at index 1, which keeps the add button at the end.
        imgAdapter.addImage(imgAdapter.data.size - 1,list)
        imgAdapter.notifyDataSetChanged()
    }

    // 888: report picked, 999: consulting user picked
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode== Activity.RESULT_OK){
            if (requestCode==888){
                if (data != null){
                    curReport = data.getParcelableExtra("report")
                    val time = curReport?.fileCreateTime ?: 0L
                    // A missing report or a zero fileCreateTime restores the "选择" label; otherwise
                    // the button shows the report's formatted date.
                    mSelectReportBtn.text = if (time == 0L) "选择" else TimeUtils.date2String(Date(time))
                }
            }
            if (requestCode == 999) {
                if (data != null) {
                    curUser = data.getParcelableExtra("user")
                    // A null user or name falls back to the same "选择" label.
                    mUserNameTv.text = curUser?.name?:"选择"
                }
            }
        }
    }

    /**
     * Bottom sheet that reuses the report-goods layout but hides the goods list and shows only the
     * two pay methods.
     */
    inner class ReportGoodsListPop : BottomPopupView(this@InquiryCreateActivity){
        val payData = mutableListOf("微信支付","支付宝支付")
        /**
         * Empty until a row is tapped, and the pay button does nothing while it stays empty.
         */
        internal var payType = ""
        private lateinit var mGoodsListRoot: FrameLayout
        private lateinit var mPayList: RecyclerView
        private val payAdapter by lazy {
            object : BaseQuickAdapter<String, BaseViewHolder>(R.layout.item_check_list,payData) {
                override fun convert(holder: BaseViewHolder, data: String) {
                    holder.itemView.apply {
                        tv_text.text = data
                        // Only the row whose text equals payType gets the blue check colour, and
                        // every other row is cleared. Rebinding all rows after a tap moves the
                        // mark to the new choice.
                        if (payType == data){
                            check_view.setColor(0xFF3F80E8.toInt())
                        }else{
                            check_view.setColor(Color.TRANSPARENT)
                        }
                    }
                }

            }
        }
        override fun getImplLayoutId(): Int = R.layout.pop_report_goods


        override fun doAfterShow() {
            super.doAfterShow()
        }

        override fun initPopupContent() {
            super.initPopupContent()
            mGoodsListRoot = findViewById(R.id.mGoodsListRoot)
            mGoodsListRoot.gone()
            mPayList = findViewById(R.id.mPayList)
            mPayList.vertical().adapter=payAdapter
            // The loop finds the tapped index, stores its text as payType and refreshes the list
            // so the check mark updates.
            payAdapter.setOnItemClickListener { adapter, view, position ->
                for ((index,item) in adapter.data.withIndex()){
                    if (index==position){
                        payType = item as String
                        adapter.notifyDataSetChanged()
                    }
                    if (index == adapter.data.size-1){
                        break
                    }
                }
            }
            findViewById<TextView>(R.id.mBtnPay).click {
                // Both a goods id and a pay method are required. The popup closes only after
                // createOrder has been started.
                if (goodsId.isEmpty()||payType.isEmpty()){
                   return@click
                }
               createOrder(goodsId,payType)
                dismiss()
            }
        }
    }

}
