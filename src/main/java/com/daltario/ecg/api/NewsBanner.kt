/*
 * Holds one banner news item as mutable strings with no defaults, so every field must be passed on
 * construction.
 */
package com.daltario.ecg.api

data class NewsBanner(

    var coverImg: String,//封面地址
    var createTime: String,
    var audit: String,
    var id: String,
    var title: String,
    var descText: String,
    var htmlText: String,
    var htmlPath: String,
    var skipPath: String,
    var channelPath: String,
    var type: String,
    var originalId: String,
    var appId: String,

    var typeName: String,  //新闻类别
)
