/*
 * Shows the server's user list page by page and lets the person pick, add, edit or delete a user,
 * keeping the chosen user in SharedPreferenceUtils. Loading runs onResume or pull or retry →
 * refresh → getUserList, and load-more runs page++ → getUserList. Each response fills the adapter
 * and switches stateLayout between loading, empty, error and content. The fields page and userInfo
 * are shared: page says which page to request, and userInfo is re-read from preferences before
 * every request so convert can mark the selected row. Selecting or deselecting is refused while
 * BleDataService.staticEcgJob is non-null.
 */
package com.daltario.ecg.ui.organ

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import com.blankj.utilcode.util.AdaptScreenUtils
import com.blankj.utilcode.util.TimeUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.divider
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.sp
import com.lxj.androidktx.core.putString
import com.lxj.androidktx.core.toJson
import com.lxj.androidktx.core.toast
import com.lxj.androidktx.core.vertical
import com.lxj.statelayout.StateLayout
import com.lxj.xpopup.XPopup
import com.shizhefei.view.coolrefreshview.CoolRefreshView
import com.shizhefei.view.coolrefreshview.SimpleOnPullListener
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.Apis
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.service.BleDataService
import com.daltario.ecg.ui.account.UserInfoActivity
import com.daltario.ecg.ui.pop.CustomBubbleAttachPopup
import com.daltario.ecg.ui.pop.OnDeleteUserListener
import com.daltario.ecg.utils.SharedPreferenceUtils
import com.trello.rxlifecycle3.android.lifecycle.kotlin.bindToLifecycle
import kotlinx.android.synthetic.main.activity_user_list.*
import kotlinx.android.synthetic.main.item_user_list.view.*
import net.torberex.library.api.ApiResponse
import net.torberex.library.base.ext.setMyData
import net.torberex.library.base.ui.BaseActivity
import net.torberex.library.base.ui.getLoading
import java.util.Date

class UserListActivity : BaseActivity() {

    /**
     * Passed under the "ADD_USER" extra so UserInfoActivity can tell adding from editing;
     * EDIT_USER_TAG is sent with the user as JSON under "USER".
     */
    private val ADD_USER_TAG = 0x01

    private val EDIT_USER_TAG = 0x02

    /**
     * Selected user loaded from preferences; convert compares each row's id with it, and null
     * leaves every userState marker hidden.
     */
    var userInfo: UserInfo? = null

    /**
     * One-based page to request: refresh resets it to 1, load-more adds 1, and a failed load-more
     * takes the 1 back.
     */
    var page = 1
    override fun getLayoutId(): Int {
        return R.layout.activity_user_list
    }

    override fun initView(savedInstanceState: Bundle?) {
        initBtn()
        mUserList.vertical()
        // Context.getColor(int) needs API 23, so older devices go through Resources.getColor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mUserList.divider(color = getColor(R.color.layoutBg), size = AdaptScreenUtils.pt2Px(10f))
        } else {

            mUserList.divider(color = resources.getColor(R.color.layoutBg), size = AdaptScreenUtils.pt2Px(10f))
        }
        mUserList.adapter = adapter
        adapter.setOnItemChildClickListener { adapter, view, position ->
            val userInfo = adapter.getItem(position) as UserInfo
            if (view.id == R.id.btnEdit) {
                val intent = Intent(this@UserListActivity, UserInfoActivity::class.java)
                intent.putExtra("ADD_USER", EDIT_USER_TAG)
                intent.putExtra("USER", userInfo.toJson())
                startActivity(intent)
            } else if (view.id == R.id.userState) {
                // Deselecting clears BLE, stops the timer, hides this row's marker and clears both
                // the field and the stored selection without reloading the list.
                if (BleDataService.staticEcgJob == null) {
                    EcgApp.clearBle()
                    BleDataService.stopTimer()
                    view.gone()
                    this@UserListActivity.userInfo = null
                    SharedPreferenceUtils.clearSelectUser()
                } else {
                    toast("请先结束静态检测!")
                }

            }

        }
        // Tapping a row makes it the selected user with state "1", stores it, and closes the
        // screen after the same BLE reset as deselecting.
        adapter.setOnItemClickListener { adapter, view, position ->
            if (BleDataService.staticEcgJob == null) {
                EcgApp.clearBle()
                BleDataService.stopTimer()
                val userInfo = adapter.getItem(position) as UserInfo
                userInfo.state = "1"
                SharedPreferenceUtils.setSelectUser(userInfo)
                finish()
            } else {
                toast("请先结束静态检测!")
            }


        }

        // A long press opens a bubble anchored to the row; delete goes ahead only when SN is
        // empty, otherwise the user is told to unbind the device first, and returning true
        // consumes the press.
        adapter.onItemLongClickListener =
            BaseQuickAdapter.OnItemLongClickListener { adapter, view, position ->
                val user = adapter?.getItem(position) as UserInfo
                XPopup.Builder(context)
                    .atView(view)
                    .isRequestFocus(false)
                    .hasShadowBg(false)
                    .isCenterHorizontal(true)
                    .asCustom(CustomBubbleAttachPopup.create(context,
                        object : OnDeleteUserListener {
                            override fun onDelete() {
                                if (user.SN.isEmpty()) {
                                    deleteRelation(user)
                                } else {
                                    toast("请先解绑设备,再删除")
                                }
                            }

                        }))
                    .show()
                return@OnItemLongClickListener true
            }
        adapter.setOnLoadMoreListener({
            page++
            getUserList()
        }, mUserList)
        mRefreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                refresh()
            }
        })
        // The loading view stays until getUserList's first response switches to content, empty or
        // error.
        stateLayout.showLoading()

    }

    private fun initBtn() {
        mAddBtn.setOnClickListener {
            Intent(this@UserListActivity, UserInfoActivity::class.java).apply {
                putExtra("ADD_USER", ADD_USER_TAG)
                startActivity(this)
            }
        }
    }

    /**
     * Reloading from page 1 on every resume picks up users added or edited in UserInfoActivity.
     */
    override fun onResume() {
        super.onResume()
        refresh()
    }

    //刷新列表
    fun refresh() {
        page = 1
        getUserList()
    }


    /**
     * Removes the link between the logged-in customer (EcgApp.userInfo must be non-null) and this
     * user. On success it reloads the list, and if the removed user was the selected one it also
     * clears the selection, disconnects all BLE devices and blanks the stored device keys.
     */
    fun deleteRelation(userInfo: UserInfo) {
        Apis.deleteRelation(EcgApp.userInfo!!.customer_id, userInfo.customer_id)
            .bindToLifecycle(this)
            .subscribe(object : RxSubscriber<String>(context) {
                override fun onSucc(t: String) {
                    super.onSucc(t)
                    toast("已解绑")
                    refresh()
                    if (userInfo.id == SharedPreferenceUtils.getSelectUser()?.id) {
                        SharedPreferenceUtils.clearSelectUser()
                        EcgApp.ble.disconnectAll()
                        sp().putString("device_ecg", "")
                        sp().putString("device_ecg_name", "")
                    }
                }
            })


    }

    /**
     * 解绑设备
     */
    private fun unbindDevice() {
        if (BleDataService.isStartCk.value == true) {
            toast("请先停止监测!")

        } else {
            val mac =
                sp().getString("device_ecg", "")
            Apis.getWifiState(mac!!, this, this, {
                toast("设备正在上传数据，请稍后再试")
            }) {
                XPopup.Builder(this).dismissOnTouchOutside(false)
                    .asConfirm("提示", "是否解绑当前设备?") {
                        Apis.unBindDevice(mac)
                            .bindToLifecycle(this)
                            .subscribe(
                                UserListActivityUnbindDeviceSubscriber(
                                    this,
                                    this.getLoading()
                                )
                            )
                    }.show()
            }
        }

    }

    private fun getUserList() {
        // Refreshed before each request so rows bound from this response mark the current
        // selection.
        userInfo = SharedPreferenceUtils.getSelectUser()
        Apis.findCustomerList(page).bindToLifecycle(this)
            .subscribe(object : RxSubscriber<UserInfo>(context) {
                override fun onSuccFullData(t: ApiResponse<UserInfo>) {
                    // Hands the current page and the server's total page count to setMyData along
                    // with the rows.
                    adapter.setMyData(t.datas, page, t.outputPage.totalPage)
                    // The empty view is used only when page 1 has no rows; an empty later page
                    // still shows content.
                    if (page == 1 && t.datas.size == 0) {
                        stateLayout.showEmpty()
                    } else {
                        stateLayout.showContent()
                        adapter.notifyDataSetChanged()
                    }

                }

                override fun onFinish() {
                    super.onFinish()
                    // Clears the pull-to-refresh spinner when the request finishes.
                    mRefreshView.isRefreshing = false
                }

                override fun onFail(code: Int, msg: String) {
                    super.onFail(code, msg)
                    // Code 1303 shows the empty view. Other failures on page 1 show the error
                    // view, whose retry calls refresh. A failed later page undoes page++ so the
                    // next load-more asks for the same page, for example page 3 fails → page back
                    // to 2 → retry requests 3.
                    if (code == 1303) {
                        stateLayout.showEmpty()
                    } else if (page == 1) {
                        stateLayout.showError()
                    } else {
                        page--
                        adapter.loadMoreFail()
                    }
                }
            })

    }

    val adapter: BaseQuickAdapter<UserInfo, BaseViewHolder> by lazy {
        object : BaseQuickAdapter<UserInfo, BaseViewHolder>(
            R.layout.item_user_list
        ) {
            /**
             * Binds one row: name, phone, creation time and device SN, plus the selected marker.
             */
            override fun convert(helper: BaseViewHolder, item: UserInfo) {
                helper.itemView.apply {
                    // The marker is hidden first because rows are reused, so only the row whose id
                    // matches userInfo shows it; that item's state is also set to "1".
                    userState.gone()
                    userInfo?.let {
                        if (it.id == item?.id) {
                            item?.state = "1"
                            userState.visibility = View.VISIBLE

                        }

                    }
                    userName.text = item?.name
                    phone.text = item?.phone
                    // createTime must be non-null, because !! throws otherwise; it is read as
                    // milliseconds by Date(long).
                    addTime.text = TimeUtils.date2String(Date(item?.createTime!!))
                    deviceSn.text = item?.SN

                    // Registering these views routes their clicks to setOnItemChildClickListener
                    // instead of the row click.
                    helper.addOnClickListener(R.id.userState)
                    helper.addOnClickListener(R.id.btnEdit)

                }
            }
        }
    }
    /**
     * Wraps mRefreshView so empty, error and loading views replace the list; the retry action on
     * those views calls refresh.
     */
    val stateLayout: StateLayout by lazy {
        StateLayout(this)
            .config(
                emptyLayout = R.layout.loading_layout_empty,
                errorLayout = R.layout.loading_layout_error
            ) { refresh() }
            .wrap(mRefreshView)

    }
}
