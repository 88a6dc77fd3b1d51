package com.daltario.ecg.api

//结束诊断返回的数据
data class StopDoc (val onlineRemainTimes:String)
