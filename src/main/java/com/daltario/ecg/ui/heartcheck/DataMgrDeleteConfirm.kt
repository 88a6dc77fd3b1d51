/*
 * Shows a confirmation popup. Only when the user confirms does it ask the fragment to delete the
 * file, by its device name, at the given list position.
 */
package com.daltario.ecg.ui.heartcheck

import com.lxj.xpopup.XPopup
import com.daltario.ecg.bean.DataFile

internal class DataMgrDeleteConfirm(
    private val fragment: DataMgrFragment,
    private val file: DataFile,
    private val position: Int
) : () -> Unit {
    override fun invoke() {
        XPopup.Builder(fragment.requireContext())
            .asConfirm("提示", "确定删除文件么?") {
                fragment.delFile(file.devfilename, position)
            }
            .show()
    }
}
