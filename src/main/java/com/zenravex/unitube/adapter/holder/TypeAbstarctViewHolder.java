/*
 * Base holder for the recycler rows: subclasses bind a model either fully or with change payloads,
 * and report the bound model through getData. The callback object and the adapter are stored here
 * by setters, and subclasses cast them to the types they need, so both must be set before any row
 * event.
 */
package com.zenravex.unitube.adapter.holder;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zenravex.unitube.data.DataModel;

import java.util.List;

public abstract class TypeAbstarctViewHolder extends RecyclerView.ViewHolder {

    public TypeAbstarctViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    public abstract void bindHolder(Object data);
    public abstract void bindHolder(Object data,@NonNull List<Object> payloads);
    protected Object mListener;
    protected RecyclerView.Adapter mAdapter;

    public void setCallbackListener(Object listener){
        this.mListener = listener;
    }
    public Object getCallbackListener() {
        return mListener;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
    }
    public abstract DataModel getData();
}
