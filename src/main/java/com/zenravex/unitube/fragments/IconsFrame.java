/*
 * Builds the home screen: a URL/search box, a navigation button and two icon grids, one for hot
 * sites and one for other sites. updateOtherSite fills the shared lists Utils.hotListList and
 * Utils.iconListList and gives each grid an adapter over a copy of those lists holding the same
 * WebIconInfo objects, with an "Add" tile appended. Clicks, the typed text and the nav button are
 * turned into ObservableManager events. Long presses put a list into delete mode, and taps on
 * empty space or on a badged icon clear it through cancelIconDelete. An INDEX_FRAGMENT "addWeb"
 * event rebuilds both grids.
 */
package com.zenravex.unitube.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenravex.unitube.R;
import com.zenravex.unitube.adapter.WebIconAdapter;
import com.zenravex.unitube.data.WebIconInfo;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.Constans;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.view.AddSiteDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 首页显示的各按钮
 */
public class IconsFrame extends Fragment {
    private static final String ARG_POSITION = "position";

    private int position;

    private OnFragmentInteractionListener mListener;

    private GridView hotSiteView;  //热点站点
    private GridView otherSiteView;  //其他站点
    private LinearLayout iconsLayout;  // 图标视图
    private ImageButton navButton;  // 导航菜单按钮
    private EditText urlInput;

    public IconsFrame() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     * 新建页面的时候会使用到的方法
     * @param position Parameter 1.
     * @return A new instance of fragment IconsFrame.
     */
    public static IconsFrame newInstance(int position) {
        // The position is kept in the arguments Bundle rather than passed to a constructor, so it
        // is still there when the system recreates the fragment and onCreate reads it back.
        IconsFrame fragment = new IconsFrame();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance; position then
        // stays 0.
        if (getArguments() != null) {
            position = getArguments().getInt(ARG_POSITION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_icons_frame, container, false);
        // initView has to run before the view is returned, because it sets both grid adapters, and
        // cancelIconDelete and the long-press listeners cast those adapters.
        initView(view);
        return view;
    }

    /**
     * 点击空白屏幕消除所有的删除badge
     */
    private void cancelIconDelete() {
        // 遍历所有标签
        // 把标签删除图片置为false
        for (int i = 0; i < Utils.iconListList.size(); i++) {
            // The adapters' lists hold the same WebIconInfo objects as the shared lists, so
            // clearing the flag here is enough, and notifyDataSetChanged only has to redraw.
            Utils.iconListList.get(i).setShowDelete(false);
        }
        // Both grids are refreshed, since either one may be the grid in delete mode.
        WebIconAdapter otherAdatper = (WebIconAdapter) otherSiteView.getAdapter();
        otherAdatper.notifyDataSetChanged();

        for (int i = 0; i < Utils.hotListList.size(); i++) {
            Utils.hotListList.get(i).setShowDelete(false);
        }

        WebIconAdapter hotAdatper = (WebIconAdapter) hotSiteView.getAdapter();
        hotAdatper.notifyDataSetChanged();
    }

    /**
     * 加载视图组件
     * @param view 加载界面的焦点视图
     */
    private void initView(View view) {
        //图标视图
        iconsLayout = (LinearLayout) view.findViewById(R.id.iconsLayout);
        // A tap on the layout outside both grids leaves delete mode.
        iconsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                cancelIconDelete();  // 取消图标删除模式
            }
        });

        //菜单导航按钮
        navButton = (ImageButton) view.findViewById(R.id.menu_nav);
        navButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The navigation menu belongs to whoever observes NAV_MENU_TAP, not to this
                // fragment.
                ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP);
            }
        });

        hotSiteView = (GridView) view.findViewById(R.id.iconview);
        otherSiteView = (GridView) view.findViewById(R.id.otherSiteView);
        // Adapters are set before the listeners are attached, and the listeners later cast them to
        // WebIconAdapter.
        updateOtherSite();
        //绑定GridView事件
        hotSiteView.setOnItemClickListener(webIconClickListener);
        // Each grid gets its own long-press listener because each one checks membership in and
        // sets flags on a different shared list.
        hotSiteView.setOnItemLongClickListener(hotIconLongTapListener);
        otherSiteView.setOnItemClickListener(webIconClickListener);
        otherSiteView.setOnItemLongClickListener(webIconLongTapListener);
        hotSiteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX(); //触碰点相对于父控件的X坐标
                float y = event.getY(); //触碰点相对于父控件的Y坐标
                // pointToPosition returns -1 when the touch point is over no item, such as the
                // empty cells after the last icon.
                int position= hotSiteView.pointToPosition((int)x,(int)y);//根据x，y获取当前的点击位置
                // Only ACTION_UP counts, so a drag or the start of a press on empty space does not
                // clear delete mode early.
                if(position==-1 && event.getAction() == MotionEvent.ACTION_UP){
                    //点击之后要执行的代码
                    cancelIconDelete();
                }
                // Returning false leaves the event unconsumed, so the GridView still handles item
                // clicks, long presses and scrolling.
                return false;
            }
        });
        otherSiteView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                float x = event.getX(); //触碰点相对于父控件的X坐标
                float y = event.getY(); //触碰点相对于父控件的Y坐标
                int position = otherSiteView.pointToPosition((int)x,(int)y);//根据x，y获取当前的点击位置
                if(position==-1 && event.getAction() == MotionEvent.ACTION_UP){
                //点击之后要执行的代码
                    cancelIconDelete();
                }
                return false;
            }
        });

        //URL输入框
        urlInput = (EditText) view.findViewById(R.id.input_url);
        // The hint shows the configured default home address. Empty input is not replaced by it
        // and goes down the search path below.
        urlInput.setHint(Configuration.getInstance().getDefaultIndexHttp());
        urlInput.clearFocus();
        urlInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            /**
             * Called when an action is being performed.
             *
             * @param v        The view that was clicked.
             * @param actionId Identifier of the action.
             * @param event
             * @return Return true if you have consumed the action, else false.
             */
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                System.out.println("完成事件:"+v.getText().toString());
                String url = urlInput.getText().toString();
                // Text counts as an address if either check accepts it. For example, "funny cats"
                // fails both because of the space, so it becomes a YouTube search query with the
                // space encoded as %20.
                Boolean isUrl = Patterns.WEB_URL.matcher(url).matches();
                if(!isUrl && !URLUtil.isValidUrl(url)){
                    // 不是网址时作为搜索关键字
                    url = "https://www.youtube.com/results?search_query="+Uri.encode(url);
                }
                if (!URLUtil.isNetworkUrl(url)) {
                    url = "http://" + url;
                }
                // The box is cleared and the keyboard hidden before the event is sent, so the
                // field is empty for the next entry.
                urlInput.clearFocus();
                urlInput.setText("");
                Utils.hideKeyboard(urlInput);
                //参数一：点击事件，参数二：要传递的URL
                ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, url);

                // Returning false does not consume the action, so the editor's default handling
                // for it can still run.
                return false;
            }
        });

        addEvent();
    }
    /**
     * Each call registers a new observer. initView calls this from onCreateView.
     */
    private void addEvent() {
        //注册首页事件监听
        ObservableManager.newInstance().registerObserver(EventName.INDEX_FRAGMENT, new Function() {
            @Override
            public Object function(Object... obj) {
                // obj[0] must be a String, or the cast throws. Any value other than "addWeb" is
                // ignored.
                switch ((String) obj[0]) {
                    case "addWeb":
                        updateOtherSite();  //更新图标
                        break;
                }
                return null;
            }
        });

    }

    /**
     * 根据SharePreference更新其他界面的图标
     */
    private void updateOtherSite() {  // 根据默认站点地址，调整其他站点
        // These are copies of the shared lists, so appending the "Add" tiles below never changes
        // Utils.iconListList or Utils.hotListList.
        List<WebIconInfo> newIconList  = new ArrayList<>();
        List<WebIconInfo> newHotList  = new ArrayList<>();
        Utils.readIconFromLocal();  //读取保存的图标
        SharedPreferences preferences = Utils.getSharedPreferences(Constans.SETTING_KEY);
        Boolean defaultSite = preferences.getBoolean("defaultSites", false);
        List<WebIconInfo> defaultSiteList = new ArrayList<>();
        List<WebIconInfo> hotList = Configuration.getInstance().getOtherHotIcons();
        List<WebIconInfo> forHotIconList = Configuration.getInstance().getHotIcons();

        for (int j = 0; j < hotList.size(); j++) {
            defaultSiteList.add(hotList.get(j));
        }

        preferences.edit().putBoolean("xxxsave-add", true).commit();
        // On the first run the flag is false, so the configured other-site and hot icons are
        // appended to the shared lists and saved. The flag is then set true so later calls do not
        // add them again.
        if (!defaultSite) {
            for (int i = 0; i < defaultSiteList.size(); i++) {
                Utils.iconListList.add(defaultSiteList.get(i));
            }
            for (int i = 0; i < forHotIconList.size(); i++) {
                Utils.hotListList.add(forHotIconList.get(i));
            }

            preferences.edit().putBoolean("defaultSites", true).commit();
            Utils.saveIconToLocal();
        } else {
            // On later runs nothing is added. Any saved icon whose URL or name matches a
            // configured default takes that default's icon, in both lists. This updates the
            // pictures of icons the user kept.
            for (WebIconInfo info  : defaultSiteList) {
                for (int i = 0; i < Utils.iconListList.size(); i++) {
                    WebIconInfo iconInfo = Utils.iconListList.get(i);
                    if (info.getUrl().equals(iconInfo.getUrl())) {
                        iconInfo.setIcon(info.getIcon());
                    }
                    if (info.getName().equals(iconInfo.getName())) {
                        iconInfo.setIcon(info.getIcon());
                    }
                }

                for (int i = 0; i < Utils.hotListList.size(); i++) {
                    WebIconInfo iconInfo = Utils.hotListList.get(i);
                    if (info.getUrl().equals(iconInfo.getUrl())) {
                        iconInfo.setIcon(info.getIcon());
                    }
                    if (info.getName().equals(iconInfo.getName())) {
                        iconInfo.setIcon(info.getIcon());
                    }
                }
            }
        }

        for (int i = 0; i < Utils.iconListList.size(); i++) {
            newIconList.add(Utils.iconListList.get(i));
        }

        for (int i = 0; i < Utils.hotListList.size(); i++) {
            newHotList.add(Utils.hotListList.get(i));
        }

        // The hot grid gets an "Add" tile only while it has fewer than 4 real entries. With 3 hot
        // sites it shows 4 tiles, and with 4 it shows no "Add" tile.
        if (newHotList.size() < 4) {
            //热点图标数量少于4个时，随着添加新的图标
            WebIconInfo addHotItem = new WebIconInfo("", "Add", "", R.color.colorAccent);
            addHotItem.setType(WebIconInfo.TYPE_HOT);
            newHotList.add(addHotItem);
        }

        // The other-sites grid always ends with an "Add" tile. Its empty URL and the name "Add"
        // are what webIconClickListener checks to open AddSiteDialog.
        WebIconInfo addItem = new WebIconInfo("", "Add", "", R.color.colorAccent);
        addItem.setType(WebIconInfo.TYPE_OTHER);
        newIconList.add(addItem);
        // Fresh adapters are created on each call, so the grids show the rebuilt copies rather
        // than updating the old adapters in place.
        otherSiteView.setAdapter(new WebIconAdapter(getContext(), newIconList, WebIconInfo.TYPE_OTHER));  //设置图标适配器
        hotSiteView.setAdapter(new WebIconAdapter(getContext(), newHotList, WebIconInfo.TYPE_HOT));
    }


    /**
     * 长按其他站点图标处理
     */
    private AdapterView.OnItemLongClickListener webIconLongTapListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            WebIconAdapter adapter = (WebIconAdapter) parent.getAdapter();
            WebIconInfo selectItem = (WebIconInfo) adapter.getItem(position);
            // The "Add" tile is created fresh in updateOtherSite and never put in the shared list,
            // so a long press on it finds nothing here. It returns true without entering delete
            // mode.
            if (Utils.iconListList.indexOf(selectItem) == -1) {
                return true;
            }
            // 遍历图标列表,将删除图标置为true
            for (int i = 0; i < Utils.iconListList.size(); i++) {
                // Delete mode covers the whole list, not just the icon that was pressed.
                Utils.iconListList.get(i).setShowDelete(true);
            }
            Utils.vibrator(100L);
            adapter.notifyDataSetChanged();
            // Returning true consumes the long press, so no item click fires when the finger
            // lifts.
            return true;
        }
    };

    /**
     * 长按热点图标处理
     */
    private AdapterView.OnItemLongClickListener hotIconLongTapListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
            WebIconAdapter adapter = (WebIconAdapter) parent.getAdapter();
            WebIconInfo selectItem = (WebIconInfo) adapter.getItem(position);
            // Same rule as the other-sites listener, applied to the hot list and the hot "Add"
            // tile.
            if (Utils.hotListList.indexOf(selectItem) == -1) {
                return true;
            }
            // 遍历图标列表,将删除图标置为true
            for (int i = 0; i < Utils.hotListList.size(); i++) {
                Utils.hotListList.get(i).setShowDelete(true);
            }
            Utils.vibrator(100L);
            adapter.notifyDataSetChanged();
            return true;
        }
    };

    /**
     * 图标浏览事件处理
     */
    private AdapterView.OnItemClickListener webIconClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            WebIconInfo iconInfo = (WebIconInfo) parent.getAdapter().getItem(position);
            // The "Add" tile is recognised by its empty URL together with the name "Add". Its type
            // tells the dialog which list the new site belongs to.
            if (iconInfo.getUrl().equals("") && iconInfo.getName().equals("Add")) {
                AddSiteDialog dialog = new AddSiteDialog(getContext(), iconInfo.getType());
                dialog.showDialog();
            } else {
                // While an icon shows its delete badge, a tap only leaves delete mode and does not
                // open the site.
                if (iconInfo.isShowDelete()) {  // 处于删除状态时，取消删除状态
                    cancelIconDelete();
                    return;
                }
                String url = iconInfo.getUrl();  // URL
                // Same rule as the input box: a URL starting with http:// or https:// is used as it is.
                if (!URLUtil.isNetworkUrl(url)) {  // 没有协议时补全
                    url = "http://" + url;
                }
                // Icon taps and typed input both end in a WEB_ICON_TAP event carrying a full URL.
                ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, url);
            }
        }
    };


    /**
     * The URI is passed to the host activity only while the fragment is attached and mListener is
     * set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or attaching throws.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is dropped on detach so the fragment does not keep the activity after it is
        // gone.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
