/*
 * Adapts a list of playlist items to rows that each show a checkbox labelled with the item's
 * title. The current item is drawn in the accent colour and others in black. Tapping a checkbox
 * writes the new checked state into the bound item and then passes the item and its row holder to
 * an optional callback.
 */
package com.zenravex.unitube.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.interfaces.Function;

import java.util.List;

public class YoutubeListAdapter extends ArrayAdapter {

    public static int CHANGE_CURRENT = 100;
    private int resourceId;

    public YoutubeListAdapter(Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        // This layout is inflated for each new row.
        resourceId = textViewResourceId;
    }

    private Function function;

    /**
     * Optional; when none is set, a tap still updates the item's check flag.
     */
    public void setCheckCallback(Function func){
        function = func;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        final YoutubeListItem info = (YoutubeListItem) getItem(position);
        ViewHolder viewHolder;
        View view;
        if (convertView == null) {
            view = LayoutInflater.from(getContext()).inflate(resourceId, null);
            viewHolder = new ViewHolder();
            viewHolder.checkBox = view.findViewById(R.id.youtube_list_check);
            viewHolder.duration = view.findViewById(R.id.youtube_list_duration);
            // The click listener is attached once per row. It reads the holder's info field, which
            // is reset on every bind, so a reused row acts on its current item.
            final ViewHolder viewHolderRef = viewHolder;
            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Runs after the checkbox has toggled, so isChecked() is already the new
                    // state.
                    viewHolderRef.info.setCheck(viewHolderRef.checkBox.isChecked());
                    if(function != null){
                        function.function(viewHolderRef.info, viewHolderRef);
                    }
                }
            });
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
        viewHolder.info = info;
        viewHolder.checkBox.setText(info.getTitle());

        if(info.isCurrent()){
            viewHolder.checkBox.setTextColor(view.getResources().getColor(R.color.colorAccent));
        }
        else {
            viewHolder.checkBox.setTextColor(view.getResources().getColor(R.color.colorBlack));
        }
        // setChecked does not trigger the OnClickListener, so rebinding does not write back into
        // the item.
        viewHolder.checkBox.setChecked(info.isCheck());
        return view;
    }


    class ViewHolder{
        CheckBox checkBox;
        TextView duration;
        YoutubeListItem info;
    }
}
