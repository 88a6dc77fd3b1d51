/*
 * A list entry that is either an image, with its file path, or the add button, as chosen by
 * itemType.
 */
package net.torberex.library.base.adapter

import com.chad.library.adapter.base.entity.MultiItemEntity
import java.io.File

class ImageItem() : MultiItemEntity {

    override var itemType: Int = IMAGE
    var filePath: String? = null

    /**
     * Button items use the default empty path.
     */
    constructor(type: Int, path: String = "") : this() {
        itemType = type
        filePath = path
    }

    companion object {
        const val IMAGE = 1
        const val BTN_ADD = 2
    }


    /**
     * Throws a NullPointerException if filePath is null.
     */
    fun getFile() = File(filePath!!)

}
