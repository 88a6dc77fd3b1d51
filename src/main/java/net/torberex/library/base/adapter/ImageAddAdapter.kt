/*
 * Shows a grid of picked images that ends in an "add" button, using two item types from ImageItem.
 * Images and the button live in one adapter data list. addImage and delImage keep the button
 * present only while there is room under max. The images property hands back the pictures alone.
 * Clicks on the delete and add child views are only registered here; the owning screen handles
 * them.
 */
package net.torberex.library.base.adapter

import android.view.View
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.lxj.androidktx.core.gone
import com.lxj.androidktx.core.load
import net.torberex.library.R
import net.torberex.library.base.widgets.asImageView.AsImageView
import java.util.ArrayList

class ImageAddAdapter(datas: MutableList<ImageItem>, private val max: Int, private val isEdit: Boolean = true) :
    BaseMultiItemQuickAdapter<ImageItem, BaseViewHolder>(datas) {


    init {
        addItemType(ImageItem.IMAGE, R.layout.item_image_add_image)
        addItemType(ImageItem.BTN_ADD, R.layout.item_image_add_btn)
    }

    /**
     * Image rows register the delete child click and load filePath into the image. In read-only
     * mode the delete button is hidden. Every other row is the add button.
     */
    override fun convert(helper: BaseViewHolder, item: ImageItem) {
        if (helper.itemViewType == ImageItem.IMAGE) {
            helper.addOnClickListener(R.id.btn_delete)
                .getView<AsImageView>(R.id.image)
                .load(item.filePath)
            if (!isEdit) {
                helper.getView<View>(R.id.btn_delete).gone()
            }
        } else {
            helper.addOnClickListener(R.id.btn_add)
        }
    }

    /**
     * With max 9, eight images plus the button give size 9, and adding one image gives 10 > 9, so
     * the trailing button is removed. Seven images plus the button give 8 + 1 = 9, which keeps the
     * button.
     */
    fun addImage(postion: Int, datas: List<ImageItem>) {
        val size = data.size
        addData(postion, datas)
        // Once the limit is exceeded, drop the trailing item (the add button)
        if (isEdit && (size + datas.size) > max) {
            remove(data.size - 1)
        }
    }

    /**
     * Checks for an add button first: if none exists, the list was full, so after the removal a
     * fresh button is appended at the end.
     */
    fun delImage(postion: Int) {
        var flag = false
        data.forEach {
            if (it.itemType == ImageItem.BTN_ADD) {
                flag = true
                return@forEach
            }
        }
        remove(postion)
        if (!flag) {
            addData(ImageItem(ImageItem.BTN_ADD, ""))
        }
    }

    /**
     * Builds a new list on each read, skipping the add button.
     */
    val images: MutableList<ImageItem> get() {
        val arrayList: ArrayList<ImageItem> = arrayListOf()
        data.forEach {
            if (it.itemType == ImageItem.IMAGE) {
                arrayList.add(it)
            }
        }
        return arrayList
    }
}
