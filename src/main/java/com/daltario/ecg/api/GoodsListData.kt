package com.daltario.ecg.api

import com.chad.library.adapter.base.entity.MultiItemEntity

// type defaults to the goods item view type
class GoodsListData(val goods: Goods
                    , var type: Int = 156
                ) : MultiItemEntity {
    /**
     * Reads type on each call, so changing type later changes the view type.
     */
    override val itemType: Int get() {
        return type
    }

}
