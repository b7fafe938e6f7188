/*
 * Binds a playlist row in the recycler list. A full bind shows the playlist title, a placeholder
 * cover, zeroed music and video counts and the entry total, then starts loading the first entry's
 * local thumbnail. A bind with an integer payload refreshes only the counts. Taps and long taps go
 * to the callback set on the base holder, and the menu button opens a popup whose choices delete
 * the playlist, open its page or copy its URL.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.interfaces.OnSelectListener;
import com.zenravex.unitube.R;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.VideoRecyclerViewAdapter;
import com.zenravex.unitube.interfaces.VideoViewAdapterCallback;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.DataModelManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.LoadBitmapTask;
import com.zenravex.unitube.tools.Utils;

import java.util.List;

public class PlaylistItemHolder extends TypeAbstarctViewHolder {
    public final View mView;
    public  PlaylistItem mItem;
    //视频标题
    public final TextView mTitleView;
    public final TextView mTipView;
    public final TextView mTypeName;
    //封面显示图片
    public final ImageView videoImage;
    public final ImageView badge;
    public final RelativeLayout menu;
    public final TextView mMusicNumber;
    public final TextView mVideoNumber;
    public final TextView mTotalNumber;
    /**
     * Records whether a cover load was started for the current binding; each full bind clears it
     * before deciding.
     */
    private boolean isLoadPicture = false;

    /**
     * Integer payload codes for partial binds; of these, only NOTIFY_FILE_LIST changes any view in
     * bindHolder.
     */
    public static final int NOTIFY_DOWNLOAD_START = 100;//开始下载
    public static final int NOTIFY_DOWNLOAD_END = 101; //下载结束
    public static final int NOTIFY_FILE_LIST = 102;
    /**
     * Forwards a row tap with the bound item. mListener must already hold a
     * VideoViewAdapterCallback from setCallbackListener, or the cast or the call fails.
     */
    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListItemTap(mItem,PlaylistItemHolder.this);
        }
    };
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ((VideoViewAdapterCallback) mListener).onListLongItemTap(mItem, PlaylistItemHolder.this);
            // Consumed, so the release does not also fire the tap.
            return true;
        }
    };
    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };
    /**
     * Looks up every child view once and wires the three listeners. The inflated layout must
     * contain all the listed ids, because the menu view is used right away.
     */
    public PlaylistItemHolder(View view) {
        super(view);
        this.mView = view;
        mTypeName = (TextView) view.findViewById(R.id.typename);
        mTitleView = (TextView) view.findViewById(R.id.videotitle);
        mTipView = (TextView) view.findViewById(R.id.tipview);
        videoImage = (ImageView) view.findViewById(R.id.video_image);
        mMusicNumber = (TextView) view.findViewById(R.id.music_number);
        mVideoNumber = (TextView) view.findViewById(R.id.video_number);
        mTotalNumber = (TextView) view.findViewById(R.id.item_num);
        badge = (ImageView)view.findViewById(R.id.item_badge);
        menu = (RelativeLayout)view.findViewById(R.id.video_item_menu);
        menu.setOnClickListener(menuTap);
        view.setOnClickListener(clickListener);
        view.setOnLongClickListener(longClickListener);
    }


    @Override
    public void bindHolder(Object object, @NonNull List<Object> payloads) {
        // The item is replaced on every bind, including partial ones, so the listeners and payload
        // refreshes act on the latest model.
        mItem = (PlaylistItem)object;
        if(payloads.isEmpty()){
            // A recycled holder may still show another playlist's cover, so the placeholder is
            // restored before any new load starts.
            videoImage.setImageResource(R.drawable.picmodel);
            mTitleView.setText(mItem.getTitle());
            // Counts show zero here and are filled only by a later NOTIFY_FILE_LIST payload; the
            // total uses the entry list size directly.
            mMusicNumber.setText("0");
            mVideoNumber.setText("0");
            mTotalNumber.setText(String.valueOf(mItem.getList().size()));
            mTipView.setText("");
            isLoadPicture = false;
            if(mItem.getList().size()!=0){
                // The cover comes from the first entry, which must be a DownloadItem; an empty
                // list leaves the placeholder.
                DownloadItem item = (DownloadItem) mItem.getList().get(0);
                //封面
                String pic = item.getLocal_thumbnail();
                // An empty local thumbnail path keeps the placeholder and leaves isLoadPicture
                // false.
                if(!pic.isEmpty()){
                    new LoadBitmapTask(videoImage).execute(pic);
                    isLoadPicture = true;
                }
            }
        }
        else if(payloads.size()>0 && (payloads.get(0) instanceof Integer)){
            // Only the first payload is read. For example, payloads [102] updates the counts,
            // while any other code or a non-Integer payload changes nothing.
            int action = (int)payloads.get(0);
            String musicNumber = String.valueOf(mItem.getMusicNumber());
            String videoNumber = String.valueOf(mItem.getVideoNumber());

            // The music, video and total count labels are refreshed.
            if(action == NOTIFY_FILE_LIST){
                String number = String.valueOf(mItem.getList().size());
                mMusicNumber.setText(musicNumber);
                mVideoNumber.setText(videoNumber);
                mTotalNumber.setText(number);
            }
        }
    }


    @Override
    public void bindHolder(Object object) {

    }

    @Override
    public DataModel getData() {
        return mItem;
    }


    /**
     * Builds the popup from three localized labels whose array order fixes the positions handled
     * in onSelect: 0 is delete, 1 is web page, 2 is copy URL.
     */
    private void showPopupMenu(View view) {

        String[] list = new String[]{Utils.getApplication().getString(R.string.delete), Utils.getApplication().getString(R.string.web_page), Utils.getApplication().getString(R.string.copy_url)};
        new XPopup.Builder(mView.getContext())
                .hasShadowBg(false)
                .atView(view)
                .asAttachList(list,
                        null,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                // The stored downloads are removed before the row leaves the
                                // adapter, and the activity is told last, with the same item.
                                // mAdapter must be a VideoRecyclerViewAdapter.
                                if(position==0){
                                    //删除播放列表
                                    DataModelManager.getInstance().deleteDownloadByItem(mItem);
                                    ((VideoRecyclerViewAdapter)mAdapter).removeItem(mItem);
                                    //通知主界面
                                    ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY,"delete",mItem);

                                }
                                if(position==1){
                                    //记住网页地址
                                    SharedPreferences sharedPreferences = mView.getContext().getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE); //私有数据
                                    SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
                                    editor.putString("last_url", mItem.getUrl());
                                    // commit writes synchronously, so last_url is stored before
                                    // the activity is asked to open the page.
                                    editor.commit();

                                    //打开网页
                                    ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY,"page",mItem.getUrl());
                                }
                                if(position ==2){
                                    //复制地址
                                    Utils.copyToClipboard(mItem.getUrl());
                                    Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));
                                }
                            }
                        },
                        0,
                        0,
                        Gravity.LEFT)
                .show();
    }

}
