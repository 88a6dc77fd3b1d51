/*
 * Applies a fetched user profile to the fragment's header and stores it as the logged-in user. The
 * hospital name and the fragment's hospital fields are set from the response. The token and login
 * phone are copied over from the current session user, and the merged object is passed to
 * EcgApp.logIn. For the drugstore role type, the name moves from the name view into the organ
 * badge, and the select-user button shows either the stored selection or a hint.
 */
package com.daltario.ecg.ui.main

import android.content.Context
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lxj.androidktx.core.load
import com.daltario.ecg.EcgApp
import com.daltario.ecg.R
import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.UserInfo
import com.daltario.ecg.utils.SharedPreferenceUtils

class MyFragmentGetUserInfoClosure(private val fragment: MyFragment, context: Context) : RxSubscriber<UserInfo>(context) {

    override fun onSucc(t: UserInfo) {
        fragment.requireView().findViewById<TextView>(R.id.hospitalName).setText(t.hospital_another_name)
        fragment.hospitalId = t.hospital_id
        fragment.yl_hospital_id = t.yl_hospital_id
        fragment.yl_hospital_name = t.yl_hospital_name
        // Session fields come from the current user rather than from the response, so they survive
        // logIn replacing the user; a missing phone becomes an empty string.
        t.token = EcgApp.userInfo?.token;
        t.loginPhone = EcgApp.userInfo?.loginPhone ?: ""
        EcgApp.logIn(t)
        fragment.requireView().findViewById<ImageView>(R.id.mAvaterIv).load(com.daltario.ecg.api.Apis.url("https://www.ecg-host.example:8091") + t.avatorImgPath, isCircle = true);
        fragment.requireView().findViewById<TextView>(R.id.mNameTv).setText(if (TextUtils.isEmpty(t.name))"资料未完善" else t.name);
        // This only ever makes the hospital name visible and never hides it, so an empty
        // hospitalId leaves its earlier visibility in place.
        if (fragment.hospitalId.isNotEmpty()) {
            fragment.requireView().findViewById<TextView>(R.id.hospitalName).setVisibility(View.VISIBLE);
        }

        // Only the drugstore branch shows the organ and select-user views, and nothing here hides
        // them again for other roles.
        if(t.roleType == fragment.ROLE_TYPE_DRUGSTORE){
            fragment.requireView().findViewById<TextView>(R.id.mNameTv).setVisibility(View.GONE);
            fragment.requireView().findViewById<ImageView>(R.id.mOrganBtn).setVisibility(View.VISIBLE);
            fragment.requireView().findViewById<TextView>(R.id.imgOrganIcon).setVisibility(View.VISIBLE);
            fragment.requireView().findViewById<TextView>(R.id.imgOrganIcon).setText(t.name);
            val selectUser = SharedPreferenceUtils.getSelectUser();
            fragment.requireView().findViewById<TextView>(R.id.mSelectUserBtn).setVisibility(View.VISIBLE);
            // With no stored selection, the button shows a prompt string instead of a name.
            if (selectUser == null) {
                fragment.requireView().findViewById<TextView>(R.id.mSelectUserBtn).setText(fragment.getString(R.string.hint_tv_please_select_user));
            } else {
                fragment.requireView().findViewById<TextView>(R.id.mSelectUserBtn).setText(selectUser.name);
            }

        } else{
            fragment.requireView().findViewById<TextView>(R.id.mNameTv).setVisibility(View.VISIBLE);
        }
    }

    override fun onFail(code: Int, msg: String) {

    }
}
