package com.zenravex.unitube.interfaces;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.data.DataModel;

/**
 * What the rows of a VideoRecyclerViewAdapter report to the screen that shows them.
 */
public interface VideoViewAdapterCallback {
    void onListItemTap(DataModel item, RecyclerView.ViewHolder holder);

    void onListLongItemTap(DataModel item, RecyclerView.ViewHolder holder);

    void checkBoxChangeSelected(boolean isselected);

    //行菜单删除之后
    void deleteFileByMenu(DataModel item);
}
