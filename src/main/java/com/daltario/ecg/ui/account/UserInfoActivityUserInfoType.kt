/*
 * Captures the UserInfo type so Gson can deserialize it through TypeToken.
 */
package com.daltario.ecg.ui.account

import com.google.gson.reflect.TypeToken
import com.daltario.ecg.bean.UserInfo

class UserInfoActivityUserInfoType : TypeToken<UserInfo>()
