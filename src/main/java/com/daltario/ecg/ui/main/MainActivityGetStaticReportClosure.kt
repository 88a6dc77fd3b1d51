/*
 * Opens the first report of a full API response in ReportPdfActivity and picks which path field to
 * use from the request type.
 */
package com.daltario.ecg.ui.main

import com.daltario.ecg.api.RxSubscriber
import com.daltario.ecg.bean.ReportData
import com.daltario.ecg.ui.heartcheck.data.ReportPdfActivity

import net.torberex.library.api.ApiResponse

class MainActivityGetStaticReportClosure(
    private val activity: MainActivity,
    private val type: String
) : RxSubscriber<ReportData>(activity) {

    /**
     * Overriding onSuccFullData gives access to the whole datas list. If that list is empty,
     * nothing opens.
     */
    override fun onSuccFullData(t: ApiResponse<ReportData>) {
        if(t.datas.size>0){
            // Type "40" uses reportFilePath and "6" uses autoreport_path_doctor. Any other type
            // appends an empty string, so only the base URL is passed.
            ReportPdfActivity.start(
                activity,
                com.daltario.ecg.api.Apis.url("https://reports.example:8091") + if (type == "40") t.datas[0].reportFilePath else if (type == "6") t.datas[0].autoreport_path_doctor else "" ,
                t.datas[0].name,
                t.datas[0].fileCreateTime
            )
        }
    }
}
