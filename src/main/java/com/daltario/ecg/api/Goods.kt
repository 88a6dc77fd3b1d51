package com.daltario.ecg.api

/**
 * 商品
 */
data class Goods(var goodsId: String
                 , var price: String
                 ,var original_price: String
                 , var goodsName: String
                 , var number:Int
                 , var doctorId: String
                 , var proceeds : Int
                 , var satus: String
                 , var updateUser: String
                 , var updateTime : Long
                 , var goodsType : String ) {
}
