/*
 * Binds a playlist download to a list row, showing its cover, its music, video and total counts,
 * and an overall progress bar and status line. A full bind (no payload) resets the counters and
 * status and starts a cover load from the first entry's local thumbnail. Later binds carry an
 * integer code in the first payload that picks which part to refresh; NOTIFY_DOWNLOADING sums
 * percent, speed and conversion state across the playlist's items from DataModelManager.
 * isLoadPicture is shared between these paths so that the cover load starts at most once per full
 * bind. Taps and long presses go to the VideoViewAdapterCallback listener, and the row menu
 * deletes, opens or copies the playlist.
 */
package com.zenravex.unitube.adapter.holder;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class PlaylistItemDownloadHolder extends TypeAbstarctViewHolder {

    /**
     * Payload codes read from the first payload element. They reuse the numbers of
     * DownloadItemHolder's codes but mean different things here, so a code only has meaning for
     * the holder type it is sent to.
     */
    public static final int NOTIFY_DOWNLOAD_START = 100;
    public static final int NOTIFY_DOWNLOAD_END = 101;
    public static final int NOTIFY_FILE_LIST = 102;
    public static final int NOTIFY_DOWNLOADING = 103;
    public static final int NOTIFY_DOWNLOAD_STOP = 104;


    public PlaylistItem mItem;
    public final View mView;
    public final TextView mTypeName;
    public final TextView mTitleView;//标题
    public final TextView mTipView; //格式
    public final ImageView videoImage; // 封面
    public final TextView mMusicNumber;//音乐个数
    public final TextView mVideoNumber;//视频个数
    public final TextView mTotalNumber;//总个数
    public final TextView mFileStatusView;
    public final ImageView badge;
    public final ProgressBar progressBar;
    public final RelativeLayout menu;
    /**
     * True once a cover load has been started since the last full bind; it stops each downloading
     * refresh from starting another load.
     */
    private boolean isLoadPicture = false;

    public PlaylistItemDownloadHolder(View view) {
        super(view);
        mView = view;
        mTypeName = view.findViewById(R.id.typename);
        mTitleView = view.findViewById(R.id.videotitle);
        mTipView = view.findViewById(R.id.tipview);
        videoImage = view.findViewById(R.id.video_image);
        mMusicNumber = view.findViewById(R.id.music_number);
        mVideoNumber = view.findViewById(R.id.video_number);
        mTotalNumber = view.findViewById(R.id.item_num);
        // Looks up the same R.id.typename view as mTypeName, so the status text and the type name
        // share one TextView.
        mFileStatusView = (TextView) view.findViewById(R.id.typename);
        badge = (ImageView) view.findViewById(R.id.item_badge);
        progressBar = (ProgressBar) view.findViewById(R.id.item_progress);
        menu  = (RelativeLayout) view.findViewById(R.id.video_item_menu);
        menu.setOnClickListener(menuTap);
        mView.setOnClickListener(clickListener);
        mView.setOnLongClickListener(longClickListener);
        // The text colour is set once here because no bind path in this holder changes it.
        mFileStatusView.setTextColor(mFileStatusView.getResources().getColor(R.color.download_loading));
        progressBar.setProgressTintList(ColorStateList.valueOf(view.getResources().getColor(R.color.download_loading)));
    }

    @Override
    public void bindHolder(Object data) {

    }

    @Override
    public void bindHolder(Object data, List<Object> payloads) {
        mItem = (PlaylistItem) data;
        if(payloads.isEmpty()){
            videoImage.setImageResource(R.drawable.picmodel);
            mTitleView.setText(mItem.getTitle());
            mMusicNumber.setText("0");
            mVideoNumber.setText("0");
            mTotalNumber.setText("0");
            mTipView.setText("");
            isLoadPicture = false;
            progressBar.setProgress(0);

            // Only the first entry is tried for a cover; if it has no local thumbnail, the
            // placeholder stays until a downloading refresh finds one. The entry is cast to
            // DownloadItem, so the playlist's list must hold DownloadItems.
            if(mItem.getList().size() != 0) {
                DownloadItem downloadItem = (DownloadItem) mItem.getList().get(0);
                if(!downloadItem.getLocal_thumbnail().isEmpty()){
                    LoadBitmapTask loadBitmapTask = new LoadBitmapTask(videoImage);
                    loadBitmapTask.execute(downloadItem.getLocal_thumbnail());
                    isLoadPicture = true;
                }
            }

            mFileStatusView.setText(Utils.getApplication().getString(R.string.downloading));
        } else {
            if(payloads.size() > 0) {
                Object type = payloads.get(0);
                // Non-Integer payloads are ignored without touching any view.
                if(!(type instanceof  Integer))
                    return;

                int notifytype = (int) type;

                // These two strings are used only by NOTIFY_FILE_LIST.
                String musicNumStr = String.valueOf(mItem.getMusicNumber());
                String videoNumStr = String.valueOf(mItem.getVideoNumber());
                switch (notifytype){
                    case NOTIFY_FILE_LIST:
                        mMusicNumber.setText(musicNumStr);
                        mVideoNumber.setText(videoNumStr);
                        // Here the total is the sum of the item's own counts; the download cases
                        // below take it from the size of the list fetched by id instead.
                        mTotalNumber.setText(String.valueOf(mItem.getMusicNumber() + mItem.getVideoNumber()));
                        break;
                    case NOTIFY_DOWNLOAD_START:
                    case NOTIFY_DOWNLOAD_END:
                    case NOTIFY_DOWNLOAD_STOP:
                        // Start, end and stop recount from the items DataModelManager holds for
                        // this playlist id, not from the counters on mItem.
                        String musStr = String.valueOf(DataModelManager.getInstance().getDownloadMusicByListId(mItem.getId()).size());
                        String videStr = String.valueOf(DataModelManager.getInstance().getDownloadVideoByListId(mItem.getId()).size());
                        mMusicNumber.setText(musStr);
                        mVideoNumber.setText(videStr);
                        mTotalNumber.setText(String.valueOf(DataModelManager.getInstance().getDownloadItemByListId(mItem.getId()).size()));
                        break;
                    case NOTIFY_DOWNLOADING:
                        List<DownloadItem> list = DataModelManager.getInstance().getDownloadItemByListId(mItem.getId());
                        float downloadspeed = 0.0f;
                        // The divisor starts at 1 and grows by 100 per item. Two items at 50 and
                        // 100 percent give percent 150, downloadcount 201 and progress
                        // (int)(150/201*100) = 74; an empty list gives 0/1 = 0.
                        int downloadcount = 1;
                        int percent = 0;
                        float convertPercentSum = 0.0f;
                        int convertCount = 0;
                        // sum up progress and speed (in KB/s) of all items in the playlist
                        for (int i = 0; i < list.size(); i++) {
                            DownloadItem item = list.get(i);
                            percent += item.getPercent();
                            downloadcount += 100;
                            String speedString = item.getSpeedString();
                            // Speed strings are matched by unit: "1.5MB/s" adds 1.5*1024 = 1536
                            // KB/s and "512KB/s" adds 512. A string with no unit adds nothing, and
                            // a prefix that doesn't parse throws NumberFormatException out of the
                            // bind.
                            if(speedString.indexOf("MB") != -1){
                                float speed = Float.valueOf(speedString.substring(0, speedString.lastIndexOf("MB/s")));
                                downloadspeed += speed * 1024;
                            }
                            if(speedString.indexOf("KB") != -1){
                                float speed = Float.valueOf(speedString.substring(0, speedString.lastIndexOf("KB/s")));
                                downloadspeed += speed;
                            }
                            // A converting item carries a fraction before "convert", e.g.
                            // "0.5convert" adds 50 to the sum.
                            if(speedString.indexOf("convert") != -1){
                                String p = speedString.substring(0, speedString.indexOf("convert"));
                                convertPercentSum += Float.valueOf(p) * 100;
                                convertCount++;
                            }

                            // The first local thumbnail found becomes the cover; the loop goes on
                            // summing the later items.
                            if(!isLoadPicture && !item.getLocal_thumbnail().isEmpty()){
                                LoadBitmapTask loadBitmapTask = new LoadBitmapTask(videoImage);
                                loadBitmapTask.execute(item.getLocal_thumbnail());
                                isLoadPicture = true;
                            }
                        }

                        // With no converting items this is 0f/0, which is NaN, and the int cast
                        // turns it into 0, so only the log line below sees it.
                        float convertPercent = convertPercentSum / convertCount;
                        int p = (int) convertPercent;
                        Utils.printMessage("Converting:", "" +p);
                        // Conversion status is shown only when every item is converting, and
                        // never for an empty list.
                        if(convertCount > 0 && convertCount == list.size()){
                            // Returning here leaves the progress bar at its last value while the
                            // status shows the average conversion percent.
                            mFileStatusView.setText("Converting " + p + "%");

                            return;
                        } else {
                            int progress = (int) ((1.0f * percent / downloadcount) * 100);
                            // Clamped to 100, at which point the bar is hidden.
                            progress = progress >= 100 ? 100 : progress;
                            progressBar.setProgress(progress);
                            progressBar.setVisibility(progress >= 100 ? View.GONE : View.VISIBLE);

                            // The total speed stays in KB/s below 1024; e.g. 2048 KB/s shows as
                            // "2.0MB/s", giving a status like "74% 2.0MB/s".
                            String speedString = String.format("%.1f", downloadspeed) + "KB/s";
                            if (downloadspeed >= 1024) {
                                speedString = String.format("%.1f", downloadspeed / 1024) + "MB/s";
                            }
                            String status = progress + "% " + speedString;
                            mFileStatusView.setText(status);
                        }



                        break;



                }
            }

        }
    }



    @Override
    public DataModel getData() {
        return mItem;
    }


    View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
            videoViewAdapterCallback.onListItemTap(mItem, PlaylistItemDownloadHolder.this);
        }
    };

    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {
            VideoViewAdapterCallback videoViewAdapterCallback = (VideoViewAdapterCallback) mListener;
            videoViewAdapterCallback.onListLongItemTap(mItem, PlaylistItemDownloadHolder.this);
            // Returning true consumes the long press, so the regular click doesn't also fire.
            return true;
        }
    };


    private View.OnClickListener menuTap = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showPopupMenu(v);
        }
    };

    private void showPopupMenu(View v) {
        // Unlike the download row, this menu always has three entries and no share action.
        String[] menu =  {
                Utils.getApplication().getString(R.string.delete),
                Utils.getApplication().getString(R.string.web_page),
                Utils.getApplication().getString(R.string.copy_url)};

        new XPopup.Builder(mView.getContext())
                .hasShadowBg(false)
                .atView(v)
                .asAttachList(menu, null,
                        new OnSelectListener() {
                            @Override
                            public void onSelect(int position, String text) {
                                if(position == 0){
                                    // Records are deleted before the row is removed, and then the
                                    // activity is notified with the deleted playlist.
                                    DataModelManager.getInstance().deleteDownloadByItem(mItem);
                                    ((VideoRecyclerViewAdapter) mAdapter).removeItem(mItem);
                                    ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "delete", mItem);
                                }
                                if(position == 1){
                                    // Same page-opening path as the download row: the URL is
                                    // committed under "last_url" before the "page" event is sent.
                                    SharedPreferences sharedPreferences = mView.getContext().getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor =  sharedPreferences.edit();
                                    editor.putString("last_url", mItem.getUrl());
                                    editor.commit();
                                    ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "page", mItem.getUrl());
                                }
                                if(position == 2){
                                    Utils.copyToClipboard(mItem.getUrl());
                                    Utils.showToast(Utils.getApplication().getString(R.string.link_copied_to_clipboard));
                                }
                            }
                        }, 0, 0, Gravity.LEFT)
                .show();
    }

}
