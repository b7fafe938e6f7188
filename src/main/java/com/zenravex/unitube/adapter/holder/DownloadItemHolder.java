/*
 * Binds one downloaded or downloading item to a list row and routes the row's taps, long presses,
 * checkbox changes and overflow-menu picks. bindHolder fills every view when there is no payload.
 * Otherwise it refreshes only the part named by an integer code in the first payload, and in both
 * cases it then recolours the status text. Clicks and checkbox changes go to the listener, which
 * must be a VideoViewAdapterCallback. The menu deletes, opens, copies or shares the item, and
 * deleting also removes the row from the adapter, which must be a VideoRecyclerViewAdapter. mItem
 * is set on each bind and read by every handler, so the handlers rely on a bind having happened
 * first.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.DownloadImageTask;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LoadBitmapTask;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Utils;

import java.io.File;
import java.util.List;

public class DownloadItemHolder extends TypeAbstarctViewHolder {

    /**
     * Payload codes that bindHolder(Object, List) reads from the first payload element to refresh
     * one part of the row instead of rebinding all of it; the values only need to be distinct
     * within this holder.
     */
    public static final int NOTIFY_FILE_STATUS = 100;
    public static final int NOTIFY_ALL_STATUS = 101;
    public static final int NOTIFY_RED_DOT = 102;
    public static final int NOTIFY_CHECKBOX_SHOW = 103;
    public static final int NOTIFY_CHECKBOX_HIDE = 104;
    public static final int NOTIFY_CHECKBOX_SELECT = 105;
    public static final int NOTIFY_CHECKBOX_UNSELECT = 106;


    /**
     * Item shown by this row. It is replaced on every bind, because recycled holders are reused
     * for different items, and it is read by all the listeners below.
     */
    public DownloadItem mItem;
    public final View mView;
    public final TextView mDuration;
    public final TextView mFileStatusView;
    public final TextView mTitleView;
    public final TextView mFileSizeView;
    public final CheckBox checkBox;
    public final ImageView videoImage;
    public final ImageView typeImage;
    public final ImageView badge;
    public final ProgressBar progressBar;
    public final RelativeLayout menu;

    public DownloadItemHolder(View view) {
        super(view);
        mView = view;
        checkBox = view.findViewById(R.id.selected);
        mDuration = view.findViewById(R.id.video_duration);
        mFileStatusView = (TextView) view.findViewById(R.id.filestatus);
        mTitleView = (TextView) view.findViewById(R.id.videotitle);
        mFileSizeView = (TextView) view.findViewById(R.id.filesize);
        videoImage = view.findViewById(R.id.video_image);
        typeImage = view.findViewById(R.id.type_image);
        badge = (ImageView) view.findViewById(R.id.item_badge);
        progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
        menu  = (RelativeLayout) view.findViewById(R.id.video_item_menu);
        menu.setOnClickListener(menuTap);
        // CompoundButton fires this listener on user taps and also on setChecked calls that change
        // the state, so the bind-time setChecked calls below also write back to the item and
        // notify the callback.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mItem.setCheck(isChecked);
                // mListener comes from the superclass and must implement VideoViewAdapterCallback,
                // otherwise this cast throws ClassCastException.
                VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
                videoViewAdapterCallback.checkBoxChangeSelected(isChecked);
            }
        });
        progressBar.setProgressTintList(ColorStateList.valueOf(view.getResources().getColor(R.color.download_loading)));

        mView.setOnClickListener(clickListener);
        mView.setOnLongClickListener(longClickListener);

    }

    public void setChecked(boolean checked){
        checkBox.setChecked(checked);
    }
    
    /**
     * GONE rather than INVISIBLE, so the row takes back the checkbox's space when selection mode
     * is off.
     */
    public void showCheckedBox(Boolean flag){
        checkBox.setVisibility(flag ? View.VISIBLE : View.GONE);
    }

    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
            videoViewAdapterCallback.onListItemTap(mItem, DownloadItemHolder.this);
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
            videoViewAdapterCallback.onListLongItemTap(mItem, DownloadItemHolder.this);
            // Returning false leaves the long press unconsumed, so Android may still deliver the
            // regular click when the finger lifts; the playlist holder returns true instead.
            return false;
        }
    };

    @Override
    public DataModel getData() {
        return mItem;
    }

    @Override
    public void bindHolder(Object data) {

    }

    @Override
    public void bindHolder(Object data, List<Object> payloads) {
        mItem = (DownloadItem) data;

        // No payload means a full bind: every view is set and the thumbnail is reloaded.
        if (payloads.isEmpty()){
            mTitleView.setText(mItem.getTitle());
            mFileSizeView.setText(mItem.getFileSizeText());

            String status = mItem.getFileStatus();
            // The extension is prefixed only when it is longer than one character, e.g. ext "mp4"
            // and status "Done" give "mp4 Done"; an empty or one-character ext leaves the status
            // as is. The payload refreshes below set the plain status without this prefix.
            status = (mItem.getExt().length() > 1) ? mItem.getExt() + " " + status : status;

            mFileStatusView.setText(status);
            String srtDuration = Utils.formatSeconds(mItem.getDuration());
            mDuration.setText(srtDuration);
            // INVISIBLE keeps the label's space, so the row layout doesn't shift when a zero
            // duration formats to "00:00".
            mDuration.setVisibility( srtDuration.equals("00:00") ? View.INVISIBLE : View.VISIBLE);
            typeImage.setImageResource(mItem.getFiletype().equals("video") ? R.drawable.outline_videocam_24 : R.drawable.outline_music_note_24 );
            progressBar.setProgress(0);
            // The placeholder is set first so a recycled row doesn't show the previous item's
            // cover while the async load runs.
            videoImage.setImageResource(R.drawable.picmodel);
            // A stored local thumbnail path is decoded by LoadBitmapTask on AsyncTask's default
            // serial executor; otherwise the remote thumbnail is fetched on the thread pool, so
            // several fetches can run in parallel.
            if(!mItem.getLocal_thumbnail().isEmpty()){
                LoadBitmapTask loadBitmapTask = new LoadBitmapTask(videoImage);
                loadBitmapTask.execute(mItem.getLocal_thumbnail());
            } else {
                DownloadImageTask downloadImageTask = new DownloadImageTask(videoImage);
                downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mItem.getThumbnail());
            }
            checkBox.setVisibility(mItem.isShowCheckBox() ? View.VISIBLE : View.GONE);
            checkBox.setChecked(mItem.isCheck());
        } else if(payloads.size() > 0 && payloads.get(0) instanceof Integer) {

            Object type = payloads.get(0);

            switch ((Integer) type){
                case NOTIFY_FILE_STATUS:
                    mFileStatusView.setText(mItem.getFileStatus());
                    mFileSizeView.setText(mItem.getFileSizeText());
                    progressBar.setProgress(mItem.getPercent());
                    // The bar stays visible below 100 percent and is hidden once the item reports
                    // 100.
                    progressBar.setVisibility(mItem.getPercent() < 100 ? View.VISIBLE : View.GONE);
                    break;
                case NOTIFY_ALL_STATUS:
                    mTitleView.setText(mItem.getTitle());
                    mFileSizeView.setText(mItem.getFileSizeText());
                    mFileStatusView.setText(mItem.getFileStatus());
                    progressBar.setProgress(mItem.getPercent());
                    progressBar.setVisibility(mItem.getPercent() < 100 ? View.VISIBLE : View.GONE);
                    String srtDuration = Utils.formatSeconds(mItem.getDuration());
                    mDuration.setText(srtDuration);
                    mDuration.setVisibility( srtDuration.equals("00:00") ? View.INVISIBLE : View.VISIBLE);
                    typeImage.setImageResource(mItem.isVideo() ? R.drawable.outline_videocam_24 : R.drawable.outline_music_note_24 );
                    if(!mItem.getLocal_thumbnail().isEmpty()){
                        LoadBitmapTask loadBitmapTask = new LoadBitmapTask(videoImage);
                        loadBitmapTask.execute(mItem.getLocal_thumbnail());
                    } else {
                        DownloadImageTask downloadImageTask = new DownloadImageTask(videoImage);
                        downloadImageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mItem.getThumbnail());
                    }
                    break;
                case NOTIFY_CHECKBOX_SHOW:
                    showCheckedBox(true);
                    break;
                case NOTIFY_CHECKBOX_HIDE:
                    showCheckedBox(false);
                    break;
                case NOTIFY_CHECKBOX_SELECT:
                    // When the state changes, this also reaches setCheck and the adapter callback
                    // through the checkbox listener. The explicit setCheck keeps the item in step
                    // even when the box was already checked and no listener call fires.
                    checkBox.setChecked(true);
                    mItem.setCheck(true);
                    break;
                case NOTIFY_CHECKBOX_UNSELECT:
                    checkBox.setChecked(false);
                    mItem.setCheck(false);
                    break;
            }
        }

        // Runs after both the full bind and any payload refresh. A status containing "Fail"
        // anywhere, e.g. "Download Failed", turns red, and anything else gets the download colour,
        // which also resets the colour on recycled rows.
        if(mItem.getFileStatus().indexOf("Fail") != -1){
            mFileStatusView.setTextColor( mFileStatusView.getResources().getColor(R.color.colorRed));
        } else {
            mFileStatusView.setTextColor( mFileStatusView.getResources().getColor(R.color.download_loading));
        }

    }



    /**
     * Menu position maps to an action: 0 deletes, 1 opens the source page, 2 copies the link, 3
     * shares the file. Position 3 exists only in the four-entry menu built for items not in
     * Utils.downloadList.
     */
    private void menuTapCallback(int position , boolean inDownloadList){
        switch (position){
            case 0://删除
                // The row and files are removed first, then the callback is told, so the owner
                // reacts to a deletion that has already happened.
                deleteItemFromList();
                VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
                videoViewAdapterCallback.deleteFileByMenu(mItem);
                break;
            case 1://网页
                // The URL is stored under "last_url" with commit, which writes synchronously,
                // before the activity is asked to open the page.
                SharedPreferences sharedPreferences = mView.getContext().getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor =  sharedPreferences.edit();
                editor.putString("last_url", mItem.getUrl());
                editor.commit();
                ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "page", mItem.getUrl());
                break;
            case 2://复制
                Utils.copyToClipboard(mItem.getUrl());
                Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));
                break;
            case 3:// 分享
                String filepath = mItem.getFilepath();
                String shareType = mItem.isVideo() ? "video/*" : "audio/*";
                Utils.ShareFile(mView.getContext(), filepath, shareType);
                break;
        }
    }


    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showNewPopupMenu(v);
        }
    };
    private void showNewPopupMenu(View v) {
        // Membership in Utils.downloadList picks the menu: items found there get three entries
        // without share, and all others get four, including share.
        int index = Utils.downloadList.indexOf(mItem);
        if (index != -1){
            String[] menu =  {
                    Utils.getApplication().getString(R.string.delete_title),
                    Utils.getApplication().getString(R.string.web_page),
                    Utils.getApplication().getString(R.string.copy_url)};

            new XPopup.Builder(mView.getContext())
                    .hasShadowBg(false)
                    .atView(v)
                    .asAttachList(menu, null,
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    menuTapCallback(position, true);
                                }
                            }, 0, 0, Gravity.LEFT)
                    .show();
        }
        else {
            String[] menu =  {
                    Utils.getApplication().getString(R.string.delete),
                    Utils.getApplication().getString(R.string.web_page),
                    Utils.getApplication().getString(R.string.copy_url),
                    Utils.getApplication().getString(R.string.menu_share)};

            new XPopup.Builder(mView.getContext())
                    .hasShadowBg(false)
                    .atView(v)
                    .asAttachList(menu, null,
                            new OnSelectListener() {
                                @Override
                                public void onSelect(int position, String text) {
                                    menuTapCallback(position, false);
                                }
                            }, 0, 0, Gravity.LEFT)
                    .show();
        }


    }


    /**
     * Stops the item's download, drops its row from the adapter, then deletes stored files and
     * records through Utils.
     */
    private void deleteItemFromList(){
        TinyDownloadManager.getInstance().clearDownloadProcess(mItem);
        ((VideoRecyclerViewAdapter) mAdapter).removeItem(mItem);
        String filepath = mItem.getFilepath();
        // The folder is removed only for items still found in Utils.downloadList and only when the
        // path is non-empty. The list is checked after the two calls above have run.
        if(Utils.downloadList.indexOf(mItem) != -1) {
            if (!filepath.equals("")) {
                // remove the whole folder that holds the file
                int index = filepath.lastIndexOf("/");
                // For example "/x/y/clip.mp4" gives "/x/y". A path without "/" is tried as is and
                // is deleted only if it names an existing directory.
                String p = filepath;
                if (index != -1){
                    p = filepath.substring(0, index);
                }
                File f = new File(p);
                if (f.exists() && f.isDirectory()){
                    Utils.deleteAllFiles(f);
                }
            }
        }

        // Record cleanup runs for every deletion, whether or not a folder was removed.
        Utils.deleteByItem(mItem);
        Utils.deleteLimitUrl(mItem.getUrl());
    }



    @Override
    public String toString() {
        // Appends the shown title so holders read clearly in logs.
        return super.toString() + " '" + mTitleView.getText() + "'";
    }
    

}
