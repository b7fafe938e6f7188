/*
 * Shows a list of DataModel items in a RecyclerView, choosing one of three holder layouts from
 * each item's type. It also keeps a multi-select state for deleting items. Items and the select
 * mode are changed through methods that also send the matching notify calls. Checkbox changes go
 * out as payloads, which holders receive through the three-argument onBindViewHolder.
 * deleteFileBySelect uses the checked flags to remove rows and hand each one to
 * Utils.deleteByItem.
 */
package com.zenravex.unitube.fragments;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.holder.DownloadItemHolder;
import com.zenravex.unitube.adapter.holder.PlaylistItemDownloadHolder;
import com.zenravex.unitube.adapter.holder.PlaylistItemHolder;
import com.zenravex.unitube.adapter.holder.TypeAbstarctViewHolder;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.tools.Utils;

import java.util.List;

public class VideoRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * This is the caller's list, not a copy, so the adapter's changes show up in it too. It must
     * hold only DataModel objects, because every getter casts to that type.
     */
    private final List mValues;
    private final VideoViewAdapterCallback mListener;
    // 是否处于选择状态
    private boolean inSelectView = false;
    private boolean selectAll = false;   //是否是选择全部

    public VideoRecyclerViewAdapter(List items, VideoViewAdapterCallback listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TypeAbstarctViewHolder viewHolder = null;

        // Item types 1, 2 and 3 come from DataModel.getType. Any other type is only logged, so
        // viewHolder stays null and is returned as is.
        switch (viewType) {
            case 1:
                View downloadView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_item, parent, false);
                viewHolder = new DownloadItemHolder(downloadView);
                break;
            case 2:
                View playlistView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playlist_item, parent, false);
                viewHolder = new PlaylistItemHolder(playlistView);
                break;

            case 3:
                View playlistDownloadView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.playlist_item_download, parent, false);
                viewHolder = new PlaylistItemDownloadHolder(playlistDownloadView);

                break;
            default:
                Log.e("VideoRecycleViewAdapter", ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>viewType is 0!");
                break;
        }

        if (viewHolder != null) {
            viewHolder.setCallbackListener(mListener);
            // Each holder gets the adapter so it can call back into it, such as reading the select
            // state.
            viewHolder.setAdapter(this);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // All binding goes through bindHolder here, with or without payloads. The super call only
        // reaches the empty two-argument method.
        super.onBindViewHolder(holder, position, payloads);
        TypeAbstarctViewHolder viewHolder = (TypeAbstarctViewHolder) holder;
        viewHolder.bindHolder(getItemByPosition(position), payloads);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
    }


    /**
     * 获取数据个数
     *
     * @return
     */
    public int getCount() {
        return mValues.size();
    }

    /**
     * 获取Item的位置
     *
     * @param item 数据Item
     * @return 位置
     */
    public int getItemPosition(DataModel item) {
        for (int i = 0; i < mValues.size(); i++) {
            DataModel model = (DataModel) mValues.get(i);
            // Items are matched by id, not by reference. With ids [a, b, c], an item with id b
            // returns 1.
            if (model.getId().equals(item.getId())) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 根据位置获取Item
     *
     * @param position 位置
     * @return Item
     */
    public DataModel getItemByPosition(int position) {
        return (DataModel) mValues.get(position);
    }

    /**
     * 写入Item
     *
     * @param position  位置
     * @param dataModel 数据
     */
    public void setItemByPostion(int position, DataModel dataModel) {
        mValues.set(position, dataModel);
    }

    /**
     * 添加一个Item
     *
     * @param item 数据Item
     */
    public int addItem(DataModel item) {
        mValues.add(item);
        // The new item is last. A list of 3 becomes 4, so position is 3.
        int position = getItemCount() - 1;
        notifyItemInserted(position);
        return position;
    }

    /**
     * 删除一个Item
     *
     * @param item 数据Item
     * @return 删除的位置
     */
    public int removeItem(DataModel item) {
        // The position is looked up before removing, because afterwards the item's id is no longer
        // in the list.
        int position = getItemPosition(item);

        mValues.remove(item);
        notifyItemRemoved(position);

        return position;
    }

    /**
     * 根据位置删除一个Item
     *
     * @param position 位置
     * @return 删除的项
     */
    public DataModel deleteItemByPosition(int position) {
        DataModel item = (DataModel) mValues.remove(position);

        notifyItemRemoved(position);

        return item;
    }

    @Override
    public int getItemCount() {
        return mValues.size();
    }



    /**
     * 获取Item的类型
     *
     * @param position 位置
     * @return 类型
     */
    @Override
    public int getItemViewType(int position) {
        return ((DataModel) mValues.get(position)).getType();
    }

    /**
     * 显示或隐藏勾选框
     *
     * @param isShow 是否显示
     */
    public void showSelectView(boolean isShow) {
        // 如果进入多选状态，隐藏某些按钮
        inSelectView = isShow;
        // The payload lets holders toggle only their checkbox instead of binding the whole row
        // again.
        int type = inSelectView ? DownloadItemHolder.NOTIFY_CHECKBOX_SHOW : DownloadItemHolder.NOTIFY_CHECKBOX_HIDE;
        for (int i = 0; i < getItemCount(); i++) {
            DataModel item = getItemByPosition(i);
            // The flag is also stored on each item, so rows bound later show the same state.
            item.setShowCheckBox(isShow);
        }

        notifyItemRangeChanged(0, mValues.size(), type);
    }

    /**
     * 是否处于选择状态
     * @return
     */
    public boolean getSelectView() {
        return inSelectView;
    }

    /**
     * 全部选择，或全部不选择
     *
     * @param selectAll
     */
    public void selectAllItemView(boolean selectAll) {
        // 全部选
        this.selectAll = selectAll;
        // Checkbox changes go out as a payload, and the loop below stores the same value on every
        // item.
        int type = selectAll ? DownloadItemHolder.NOTIFY_CHECKBOX_SELECT : DownloadItemHolder.NOTIFY_CHECKBOX_UNSELECT;
        notifyItemRangeChanged(0, mValues.size(), type);

        for (int i = 0; i < getItemCount(); i++) {
            DataModel item = getItemByPosition(i);
            item.setCheck(selectAll);
        }
    }

    /**
     * 获取选择的个数
     *
     * @return
     */
    public int getSelectCount() {
        int count = 0;
        for (int i = 0; i < getItemCount(); i++) {
            DataModel item = getItemByPosition(i);
            // Counts only items whose check flag is set. An empty list returns 0.
            if (item.isCheck()) {
                count += 1;
            }
        }
        return count;
    }

    public boolean getSelectAll() {
        return selectAll;
    }

    /**
     * 根据选择删除文件
     * @param isDeleteCache  删除文件时是否删除缓存的LimitUrl
     */
    public void deleteFileBySelect(Boolean isDeleteCache) {
        // 删除选中的项
        for (int i = mValues.size() - 1; i >= 0; --i) {
            // The loop runs from the end, so removing index i does not shift the indices still to
            // visit. With 5 items, removing index 3 leaves index 2 where it was.
            DataModel item = (DataModel) mValues.get(i);
            // Nothing is removed unless select mode is on, even if items are still checked.
            if (inSelectView && item.isCheck()) {
                // 从列表中移除
                removeItem(item);
                // 删除文件
                Utils.deleteByItem(item);

                //根据参数删除缓存
                if (isDeleteCache) {
                    // The cached link is removed by the item's URL only when the caller asks for
                    // it.
                    Utils.deleteLimitUrl(item.getUrl());
                }
            }
        }
    }

}
