/*
 * Shows an illness list fetched from the server and returns the chosen names when the screen
 * closes. initView binds the adapter, wires the tap handler and calls getData. getData preselects
 * entries named in a semicolon-separated history (the ILLNESS_HISTORY extra, else the current
 * user's record) before loading them. The first entry excludes all others. finish joins the
 * selected names, each followed by a semicolon, and returns them as RESULT_OK.
 */
package com.daltario.ecg.ui.account

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.vertical
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_illness_select.*
import kotlinx.android.synthetic.main.item_illness_select.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading

class IllnessHistorySelectActivity : BaseActivity() {
  //编辑其他用户时传入该用户的疾病史
  private val history by lazy { intent.getStringExtra("ILLNESS_HISTORY") }

  val adapter: BaseQuickAdapter<Illness, BaseViewHolder> by lazy {
    object : BaseQuickAdapter<Illness, BaseViewHolder>(R.layout.item_illness_select) {
      override fun convert(helper: BaseViewHolder, item: Illness) {
        helper.itemView.run {
          if (item.isSelect) {
            mCheck.setImageResource(R.drawable.ic_ecg_start_check)
          } else {
            mCheck.setImageResource(R.drawable.ic_ecg_start_uncheck)
          }
          mNameTv.text = item.sick_name
        }
      }
    }
  }

  override fun initView(savedInstanceState: Bundle?) {
    mList.vertical().divider().adapter = adapter
    // The tapped item is toggled first, then exclusivity is enforced: selecting entry 0 clears
    // every other entry, while tapping any other entry deselects entry 0.
    adapter.setOnItemClickListener { _, _, position ->
      adapter.getItem(position)!!.run {
        isSelect = !isSelect
        adapter.notifyItemChanged(position)
      }
      if (position == 0) {
        if (adapter.getItem(0)!!.isSelect) {
          adapter.data.forEach { it.isSelect = false }
          adapter.data[0].isSelect = true
        }
        //以上，排除互斥
        adapter.notifyDataSetChanged()

      } else {
        adapter.data[0].isSelect = false
        adapter.notifyItemChanged(0)
      }

    }
    getData()
  }

  //获取疾病史列表

  private fun getData() {
    Apis.getIllessTypes().bindToLifecycle(this).subscribe(object : RxSubscriber<Illness>(this, getLoading()) {
      override fun onSuccFullData(t: ApiResponse<Illness>) {
        super.onSuccFullData(t)
        (history ?: EcgApp.userInfo?.illnessHistory ?: "").split(";").forEach { his ->
          t.datas.find { it.sick_name == his }?.isSelect = true
        }
        adapter.setNewData(t.datas)

      }

    })
  }

  override fun finish() {
    // If no data has loaded yet, the screen closes without setting a result, so the caller
    // receives no extra.
    if (adapter.data.isEmpty()) return super.finish()
    val data = adapter.data.filter { it.isSelect }
    val buffer = StringBuffer()
    data.forEach {
      buffer.append(it.sick_name)
      buffer.append(";")
    }
    // The app-wide record is updated only when editing the current user (no extra was passed); for
    // example, picking A and B stores "A;B;".
    if (history == null) EcgApp.userInfo?.illnessHistory = buffer.toString()
    val intent = Intent()
    intent.putExtra("ILLNESS_HISTORY", buffer.toString())
    setResult(Activity.RESULT_OK, intent)
    super.finish()
  }

  override fun getLayoutId(): Int =
      R.layout.activity_illness_select


}
