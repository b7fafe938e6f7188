/*
 * Bottom sheet that lists playlist entries from a YoutubeListAdapter with checkboxes and starts
 * downloads for the checked ones. The select-all box, the numbering box and the order spinner each
 * write their state into every YoutubeListItem and refresh the list. updateOkButtonContent keeps
 * the selected count on the OK label current. Callers show the dialog so onCreate binds the views,
 * then pass the adapter through setListViewAdater and set httpUrl before OK is tapped.
 */
package com.zenravex.unitube.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.YoutubeListAdapter;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.data.YoutubeListItem;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.tools.DownloadAppend;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.UrlUtil;
import com.zenravex.unitube.tools.Utils;

public class DownloadListDialog extends BottomSheetDialog {
    private ListView listView;
    private CheckBox checkBox;
    private CheckBox numbericalBox;
    private Spinner number_ordre_spinner;
    private TextView okView;
    /**
     * Address stored on any playlist record that OK creates. It is read only at that moment, so it
     * must be set before the tap.
     */
    private String httpUrl;


    public DownloadListDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.download_list_dialog);
        // Clears the sheet container's background once the dialog is shown, leaving the layout's
        // own background visible.
        setOnShowListener(
                dialogInterface -> {
                    FrameLayout bottomSheet =
                            findViewById(com.google.android.material.R.id.design_bottom_sheet);
                    if (bottomSheet != null) {
                        bottomSheet.setBackground(new ColorDrawable(Color.TRANSPARENT));
                    }
                });

        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        listView = (ListView) findViewById(R.id.download_dialog_list);
        checkBox = (CheckBox) findViewById(R.id.downliad_select_all);
        okView = (TextView) findViewById(R.id.ok_button);
        numbericalBox = (CheckBox) findViewById(R.id.number_order);
        number_ordre_spinner = (Spinner) findViewById(R.id.order_spinner);
        // Spinner choices come from the numberical_order array. The selected position is what each
        // item receives as its numbering order.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.numberical_order, R.layout.numberical_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        number_ordre_spinner.setAdapter(adapter);


        // Copies the box's state into every item. setListViewAdater's setChecked also lands here
        // whenever it changes the state, which is how an initial true checks all entries.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
                    item.setCheck(checkBox.isChecked());
                }
                adapter.notifyDataSetChanged();
                updateOkButtonContent();
            }
        });
        // Shows the order spinner only while numbering is on, and sets the same numbering flag on
        // every item.
        numbericalBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                number_ordre_spinner.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) {
                    YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
                    item.setNumberical(isChecked);
                }
                adapter.notifyDataSetChanged();
            }
        });

        // Applies the chosen position to every item, so all entries share one numbering order.
        number_ordre_spinner.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        Utils.printMessage("choice" + position);
                        YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
                            item.setNumbericalOrder(position);
                        }
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // For each checked item, the playlist id comes from the item and the playlist name from
        // the medl_pname parameter of its URL. For example, "watch?v=1&medl_pname=Mix" gives
        // "Mix". A missing playlist record is created with that id, httpUrl, the name and a folder
        // playlist/<name> under the download location, then added and saved. Later items of the
        // same playlist therefore find and reuse it. The dialog closes after the loop.
        okView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
                        for (int i = 0; i < adapter.getCount(); i++) {
                            YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
                            if (item.isCheck()) {
                                String url = item.getUrl();
                                UrlUtil.UrlEntity entity = UrlUtil.getInstance().parse(url);
                                String listid = item.getPlaylistId();
                                String listName = entity.params.get("medl_pname");
                                PlaylistItem list = Utils.getPlaylistById(listid);
                                if (list == null) {
                                    list = new PlaylistItem();
                                    list.setId(listid);
                                    list.setUrl(httpUrl);
                                    list.setTitle(listName);
                                    list.setFilePath(Utils.getDownloadLocation("playlist/" + toFolderName(listName)).getAbsolutePath());
                                    Utils.addToPlaylist(list);
                                    Utils.savePlaylistToLocal();
                                }

                                // Extends the item URL with playlistid and the title, e.g. id PL1
                                // appends "&playlistid=PL1&playlistTitle=" followed by
                                // Utils.encoding of the title.
                                String downloadUrl = url + "&playlistid=" + listid + "&playlistTitle=" + Utils.encoding(item.getTitle());
                                // Metadata is keyed by URL, so any entry stored under the item URL
                                // is copied to the new download URL before the download starts.
                                String hostJs = DownloadAppend.getInstance().getMetaDataByUrl(url);
                                if (hostJs != null) {
                                    DownloadAppend.getInstance().setMetaData(downloadUrl, hostJs);
                                }
                                TinyDownloadManager.getInstance().startDownload(downloadUrl, null, true);

                            }
                        }
                        dismiss();
                    }
                });
        listView.setNestedScrollingEnabled(true);


        // Only logs each sheet state change.
        getBehavior()
                .addBottomSheetCallback(
                        new BottomSheetBehavior.BottomSheetCallback() {
                            @Override
                            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                                Utils.printMessage("onStateChanged:" + newState);
                                YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
                                int count = adapter.getCount();
                            }

                            @Override
                            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                            }
                        });
    }

    /**
     * Keeps a playlist name as one folder segment. Slashes and backslashes become underscores
     * ("A/B" gives "A_B"), and a bare "." or ".." becomes "_" or "__". null is returned unchanged.
     */
    private static String toFolderName(String name) {
        if (name == null) return null;
        String folder = name.replace('/', '_').replace('\\', '_');
        if (folder.equals(".") || folder.equals("..")) {
            folder = folder.replace('.', '_');
        }
        return folder;
    }

    /**
     * Counts the checked items on each call and appends the count to the start_download text, e.g.
     * 3 checked of 10 gives "(3 of 10)". Runs after select-all, after any item's check callback,
     * and once the adapter is set.
     */
    private void updateOkButtonContent() {
        YoutubeListAdapter adapter = (YoutubeListAdapter) listView.getAdapter();
        int all = adapter.getCount();
        int selectedCount = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
            if (item.isCheck()) selectedCount++;
        }
        okView.setText(getContext().getString(R.string.start_download) + String.format("(%d of %d)", selectedCount, all));
    }


    /**
     * adapter must be a YoutubeListAdapter, since this method and every listener cast it. With 8
     * or more entries the list is capped at 26/50 of the screen height (2000 px gives 1040). The
     * peek height is also set to the full screen height.
     */
    public void setListViewAdater(ListAdapter adapter) {
        this.listView.setAdapter(adapter);
        this.listView.invalidate();
        int allSize=adapter.getCount();
        if (allSize >= 8) {
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
            params.height = dm.heightPixels * 26 / 50;
            getBehavior().setPeekHeight(dm.heightPixels);
        }
        String text = String.format(getContext().getResources().getString(R.string.select_all), allSize);
        checkBox.setText(text);
        // Select-all is set checked only when no item reports isCurrent, and through its listener
        // that checks every entry. Otherwise it is set unchecked.
        Boolean isAllCurrent = true;
        for (int i = 0; i < adapter.getCount(); i++) {
            YoutubeListItem item = (YoutubeListItem) adapter.getItem(i);
            if (item.isCurrent()) {
                isAllCurrent = false;
                break;
            }
        }
        checkBox.setChecked(isAllCurrent);
        numbericalBox.setChecked(true);
        YoutubeListAdapter youtubeListAdapter = (YoutubeListAdapter) listView.getAdapter();
        // Routes per-item check changes to the OK counter. The final updateOkButtonContent call
        // then shows the initial count.
        youtubeListAdapter.setCheckCallback(
                new Function() {
                    @Override
                    public Object function(Object[] value) {
                        updateOkButtonContent();
                        return null;
                    }
                });
        updateOkButtonContent();
    }

    /**
     * Builds window attributes without applying them, copied from the dialog's current ones. Width
     * is the screen width times a fraction resource: dialog_min_width_minor in portrait (width <
     * height), dialog_min_width_major otherwise. For example, a 1080 px portrait screen with a
     * fraction of 0.9 gives 972 px. Height is WRAP_CONTENT.
     */
    public static WindowManager.LayoutParams createLayoutParams(Dialog dialog) {
        Context context = dialog.getContext();
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int widthPixels = displayMetrics.widthPixels;
        int heightPixels = displayMetrics.heightPixels;
        float widthFraction =
                widthPixels < heightPixels
                        ? context.getResources().getFraction(R.fraction.dialog_min_width_minor, 1, 1)
                        : context.getResources().getFraction(R.fraction.dialog_min_width_major, 1, 1);

        int dialogWindowWidth = (int) (context.getResources().getDisplayMetrics().widthPixels * widthFraction);

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();

        layoutParams.copyFrom(dialog.getWindow().getAttributes());

        layoutParams.width = dialogWindowWidth;
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        return layoutParams;
    }

    public String getHttpUrl() {
        return httpUrl;
    }

    public void setHttpUrl(String httpUrl) {
        this.httpUrl = httpUrl;
    }
}
