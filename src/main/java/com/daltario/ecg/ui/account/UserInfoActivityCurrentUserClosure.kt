package com.daltario.ecg.ui.account

import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.UserInfo

internal object UserInfoActivityUserInfoClosure2 : () -> UserInfo {
    override fun invoke(): UserInfo = EcgApp.userInfo!!
}
