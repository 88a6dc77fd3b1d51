/*
 * Fills the sorted request-parameter map handed in by BaseDynamicInterceptor with platform and API
 * version. When a user is logged in, it also adds that user's ids, role and token, then returns
 * the same map.
 */
package com.daltario.ecg.api

import com.daltario.ecg.EcgApp
import net.torberex.library.api.BaseDynamicInterceptor
import java.util.TreeMap

class CustomSignInterceptor : BaseDynamicInterceptor<CustomSignInterceptor>() {

    override fun dynamic(dynamicMap: TreeMap<String, String>): TreeMap<String, String> {
        dynamicMap["platform"] = "android" //平台:android
        dynamicMap["apiversion"] = "1.0" //版本:1.0

        // With no logged-in user, only the two fixed entries are added; customer_id fills two
        // keys.
        EcgApp.userInfo?.let {
            dynamicMap["token_customer_id"] = it.customer_id
            dynamicMap["drugstore_id"] = it.drugstore_id//当前登录门店id
            dynamicMap["drugstore_customer_id"] = it.customer_id
            dynamicMap["roleType"] = it.roleType//角色类型
            it.token?.let { token ->
                dynamicMap["token"] = token
            }
        }
        return dynamicMap
    }

}
