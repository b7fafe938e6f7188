/*
 * Adapts a list of web icon entries to tiles. Each tile shows the entry's bitmap, or a coloured
 * badge with a letter or "+", plus an optional selection checkbox. Entries are deleted singly from
 * a tile's delete button or as a batch of flagged entries. Each deletion removes the entry from
 * this list and from the two shared lists in Utils, saves the icons, refreshes the view and sends
 * a "delete-icon" event with the entry's URL to the index fragment.
 */
package com.zenravex.unitube.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenravex.unitube.R;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;

import java.util.List;

public class WebIconAdapter extends BaseAdapter {
    private Context context;
    private List<WebIconInfo> list;
    /**
     * Public flag read on each bind, so a change shows only once the rows are bound again.
     */
    public boolean showCheckbox = false;
    private int type = 0;
    public WebIconAdapter(Context context, List<WebIconInfo> webIconInfoList, int type) {
        this.context = context;
        this.list = webIconInfoList;
        this.type = type;
    }
    @Override
    public int getCount() {
        return list.size();
    }
    @Override
    public Object getItem(int position) {
        // A position past the end returns null instead of throwing.
        if (position < list.size()) {
            return list.get(position);
        }else {
            return null;
        }
    }
    @Override
    public long getItemId(int position) {
        return  position;
    }
    public class ViewHolder {
        ImageView imageView;
        TextView textView;
        TextView iconText;
        ImageView deleteView;
        CheckBox checkBox;
    }
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final WebIconInfo info = (WebIconInfo) getItem(position);
        ViewHolder viewHolder = null;
        // Views are looked up once per new row and cached in a ViewHolder stored as the row's tag;
        // reused rows skip the lookups.
        if (convertView == null) {
            convertView = View.inflate(context, R.layout.layout_webicon, null);
            viewHolder = new ViewHolder();
            viewHolder.imageView = (ImageView) convertView.findViewById(R.id.webicon_img);
            viewHolder.textView = (TextView) convertView.findViewById(R.id.webicon_text);
            viewHolder.iconText = (TextView) convertView.findViewById(R.id.webicon_add);
            viewHolder.deleteView = (ImageView) convertView.findViewById(R.id.webicon_delete);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
            viewHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position of the row's current item, set on each bind, since rows are reused.
                    int current = (Integer) v.getTag();
                    WebIconInfo item = (WebIconInfo) getItem(current);
                    deleteItem(item, current);
                }
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Refreshed on every bind so the delete listener, attached once per row, always acts on
        // the row's present position.
        viewHolder.deleteView.setTag(position);
        viewHolder.textView.setText(info.getName());
        // An entry with no icon string gets a letter badge, e.g. name "Video" shows "V", so its
        // name must not be empty.
        if (!info.getIcon().equals("")){
            viewHolder.imageView.setImageBitmap(info.bitmap);
        }
        else {
            viewHolder.iconText.setText(info.getName().substring(0, 1));
            viewHolder.imageView.setImageResource(R.drawable.badge_msg);
            // Assumes badge_msg inflates to a GradientDrawable; any other drawable type makes this
            // cast fail. mutate() keeps the colour to this tile, not every badge_msg drawable.
            GradientDrawable drawable = (GradientDrawable) viewHolder.imageView.getDrawable().mutate();
            drawable.setColor(info.getColor());
        }
        viewHolder.checkBox.setVisibility(showCheckbox ? View.VISIBLE : View.INVISIBLE);
        viewHolder.checkBox.setChecked(info.isShowDelete());
        // An entry with an empty URL shows "+" instead of its first letter.
        if (info.getUrl().equals("")){
            viewHolder.iconText.setText("+");
        }
        // The letter or "+" text is visible only on tiles without an icon bitmap.
        viewHolder.iconText.setVisibility(info.getIcon().equals("") ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }



    public void deleteItems(){
        // Walks backwards so each removal does not shift the indexes still to be visited; with
        // entries 0 and 2 flagged, entry 2 goes first, then entry 0.
        for (int i = list.size() - 1; i >= 0; i--) {
            WebIconInfo item = list.get(i);
            if(item.isShowDelete()){
                deleteItem(item, i);
            }
        }
    }

    private void deleteItem(WebIconInfo item, int position){
        // Removal is by object, so an entry missing from one of these lists leaves that list
        // unchanged.
        list.remove(item);
        Utils.iconListList.remove(item);
        Utils.hotListList.remove(item);
        Utils.saveIconToLocal();
        notifyDataSetChanged();

        ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT,"delete-icon",item.getUrl());
    }
}
