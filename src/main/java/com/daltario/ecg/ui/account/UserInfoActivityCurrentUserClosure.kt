/*
 * Supplies the currently logged-in user and throws if EcgApp.userInfo is null.
 */
package com.daltario.ecg.ui.account

import com.daltario.ecg.EcgApp
import com.daltario.ecg.bean.UserInfo

internal object UserInfoActivityCurrentUserClosure : () -> UserInfo {
    override fun invoke(): UserInfo = EcgApp.userInfo!!
}
