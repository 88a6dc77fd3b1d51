/*
 * Mutable holder for a time, a file name and a SupervisorJob, whose failing children do not cancel
 * each other.
 */
package com.daltario.ecg.ui.main

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.SupervisorJob

class StaticEcgJob() {
    var time: Int = 0
    var fileName: String = ""
    val job: CompletableJob = SupervisorJob()
}
