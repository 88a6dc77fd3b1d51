package com.daltario.ecg.api

/**
 * description 我的商品
 */
data class GoodsList(var goodsId: String
                 , var price: String
                 ,var startTime: String
                 , var isstop: String//是否售罄
                 ,var endTime: String
                 , var goodsName: String
                 , var goodsType : String
                 , var number:String) {
}
