/*
 * Holds one area group's name and id, both kept as strings.
 */
package com.daltario.ecg.bean

data class AreaGroupData(
    //区域分组名称
    var area_name: String,
    //区域分组id
    var area_group_id: String
)
