/*
 * Runs the app's main screen: a view pager whose pages (home icons, web, download queue, finished
 * files) are chosen by a bottom bar and a locked side drawer, with a page-change listener keeping
 * the bar's check mark in step with the pager. On creation it starts and binds DownloadService;
 * once connected, the binder is handed to Utils and a single network watch is registered that
 * resumes or stops all downloads as connectivity changes. Fragments and other components reach the
 * activity through ObservableManager events registered in addEvent, and it answers with badge
 * updates, page switches and dialogs. It also runs the registration-key dialogs, offers to
 * download a URL copied to the clipboard when the app comes to the foreground, and handles runtime
 * permission requests. onDestroy unbinds the service, drops the network watch and clears the
 * observers.
 */
package com.zenravex.unitube;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.URLUtil;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import com.example.umeng.UmengSDK;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.hjq.language.MultiLanguages;
import com.zenravex.unitube.activitys.PlaylistActivity;
import com.zenravex.unitube.activitys.SettingsActivity;
import com.zenravex.unitube.adapter.FragmentAdapter;
import com.zenravex.unitube.data.DataModel;
import com.zenravex.unitube.data.DownloadItem;
import com.zenravex.unitube.data.PlaylistItem;
import com.zenravex.unitube.fragments.DownloadFragment;
import com.zenravex.unitube.fragments.FilesFragment;
import com.zenravex.unitube.fragments.IconsFrame;
import com.zenravex.unitube.fragments.IndexFragment;
import com.zenravex.unitube.fragments.MenuType;
import com.zenravex.unitube.fragments.NewIconsFragment;
import com.zenravex.unitube.interfaces.DialogTapInterface;
import com.zenravex.unitube.interfaces.Function;
import com.zenravex.unitube.interfaces.PermissionListener;
import com.zenravex.unitube.observable.ObservableManager;
import com.zenravex.unitube.service.DownloadService;
import com.zenravex.unitube.tools.Configuration;
import com.zenravex.unitube.tools.DataModelManager;
import com.zenravex.unitube.tools.EventName;
import com.zenravex.unitube.tools.FragmentType;
import com.zenravex.unitube.tools.GoogleAnalyticsManager;
import com.zenravex.unitube.tools.TinyDownloadManager;
import com.zenravex.unitube.tools.Tools;
import com.zenravex.unitube.tools.UrlConfig;
import com.zenravex.unitube.tools.Utils;
import com.zenravex.unitube.tools.WebMenuType;
import com.zenravex.unitube.view.EnterKeyDialog;
import com.zenravex.unitube.view.UpdateInfoDialog;
import com.zenravex.unitube.view.UpgradeGuideDialog;
import com.zenravex.unitube.view.WebViewPager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BottomNavigationViewActivity extends AppCompatActivity implements IndexFragment.OnFragmentInteractionListener, DownloadFragment.OnListFragmentInteractionListener, FilesFragment.OnListFragmentInteractionListener, NewIconsFragment.OnListFragmentInteractionListener, IconsFrame.OnFragmentInteractionListener {

    /**
     * Request code for the external pricing page; when that activity returns, onActivityResult
     * opens the key-entry dialog so a key just obtained can be entered.
     */
    private final static int OPEN_WEB = 10003 ;

    /**
     * Its current position is compared with FragmentType ordinals throughout, and bottom-bar menu
     * items are read by the same position, so page order, enum order and menu order must agree.
     */
    private WebViewPager pager;
    private DrawerLayout drawerLayout;
    private NavigationView navigationView;
    private BottomNavigationView bottomNavigationView ;
    /**
     * Set in onServiceConnected and also published through Utils.setBinder; a disconnect clears
     * the Utils copy but leaves this field set.
     */
    private DownloadService.DownloadBinder mBinder;
    /**
     * Held between requestRunTimePermission and onRequestPermissionsResult; a new request replaces
     * it, so only one request should be in flight at a time.
     */
    private PermissionListener listener;

    /**
     * Maps each bottom-bar id to a pager position. Returning false keeps the bar from checking the
     * tapped item itself; the pager's onPageSelected checks the item at the new position instead.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {

            switch (item.getItemId()) {
                case R.id.nav_home: {
                    changeFragmentByIndex(FragmentType.HOME.ordinal(), false);
                    break;
                }
                case R.id.navigation_home: {
                    changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                    break;
                }
                case R.id.navigation_dashboard: {
                    changeFragmentByIndex(FragmentType.DOWNLOAD.ordinal(), false);
                    break;
                }
                case R.id.navigation_files: {
                    changeFragmentByIndex(FragmentType.FILES.ordinal(), false);
                    // Opening the files page clears its badge for newly finished files;
                    // eventHandle also refuses to show that badge while this page is current.
                    showFinishBadge(false);
                    break;
                }
            }
            // Runs on every tap, including a tap on the page already shown, so any open action
            // mode is closed whenever the bar is used.
            Utils.hideActionMode();
            return false;
        }
    };

    /**
     * Once connected, the binder is given to Utils before checkAutoDownload runs, so that check
     * can reach the service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBinder = (DownloadService.DownloadBinder) service;
            // Registering the network watch here means its callbacks cannot run before the service
            // is connected; the guard inside keeps a reconnect from adding a second watch.
            bindNetworkServices();
            Utils.setBinder(mBinder);
            Utils.checkAutoDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utils.setBinder(null);
        }
    };

    /**
     * Stays false until the first onAvailable that returns network info; that callback only sets
     * the flag, so startAllDownload runs from the second such callback onward.
     */
    private Boolean _isNetWorkInit = false ;
    /**
     * Non-null once registered; checked by bindNetworkServices to avoid a second registration and
     * by onDestroy before unregistering.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    private void bindNetworkServices() {
        // One watch for the activity's life: a service reconnect keeps it, onDestroy releases it.
        if (networkCallback != null) return;
        final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // A request built from the builder's defaults, so the callbacks follow whichever network
        // satisfies those default capabilities.
        NetworkRequest request = builder.build();

        // ConnectivityManager delivers these callbacks on its own thread rather than the main one,
        // so starting and stopping downloads is posted to the UI thread.
        connectivityManager.requestNetwork(request, networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null){
                    Utils.printMessage("onAvailable："+ info.getTypeName()+"|"+ info.getState());
                    // Resumes everything only when Tools.isCanDownload allows it and this is not
                    // the first availability callback after registration.
                    if (Tools.isCanDownload() && _isNetWorkInit){
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                TinyDownloadManager.getInstance().startAllDownload();
                            }
                        });
                    }
                    _isNetWorkInit = true ;
                }
            }

            @Override
            public void onLost(Network network) {
                super.onLost(network);
                // On loss, a known Wi‑Fi network stops all downloads only if downloading is no
                // longer allowed; other known network types change nothing. When no info is
                // available for the lost network, all downloads are stopped unconditionally.
                NetworkInfo info = connectivityManager.getNetworkInfo(network);
                if (info != null){
                    Utils.printMessage("onLost："+ info.getTypeName()+"|"+ info.getState());
                    if (info.getType() == ConnectivityManager.TYPE_WIFI){
                        if ( !Tools.isCanDownload() ) {
                            BottomNavigationViewActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TinyDownloadManager.getInstance().stopAllDownload();
                                }
                            });
                        }
                    }
                }else {
                    BottomNavigationViewActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TinyDownloadManager.getInstance().stopAllDownload();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the language chosen through MultiLanguages applies to this
        // activity's resources and strings.
        super.attachBaseContext(MultiLanguages.attach(newBase));
    }

    private void checkUpdate(){
        // This automatic path passes false; the drawer's check_update item calls the same method
        // with true after showing a loading indicator.
        Tools.checkUpdate(this, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Tools keeps a static reference to this activity for code elsewhere that needs an
        // Activity.
        Tools.activity = this ;

        GoogleAnalyticsManager.getInstance().init(this);

        setContentView(R.layout.activity_bottom_navigation_view);

        navigationView = (NavigationView) findViewById(R.id.navigationview);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Locked closed, so the drawer cannot be swiped open; it opens only through the
        // NAV_MENU_TAP handler registered in addEvent.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        navigationView.setNavigationItemSelectedListener(navigationItemSelectedListener);
        navigationView.setItemIconTintList(null); // each item's icon keeps its own colour
        navigationView.getHeaderView(0);

        MenuItem menuItem = navigationView.getMenu().findItem(R.id.guide);
        if ("flavor".indexOf("google") != -1){
            menuItem.setVisible(false);
        }

        TextView tv = (TextView) findViewById(R.id.textView);
        // Shows the version name in the drawer's text view.
        tv.setText("Version: " + Tools.getVersionName(this));

        bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        bottomNavigationView.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        bottomNavigationView.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        bottomNavigationView.setItemIconTintList(null); // each item's icon keeps its own colour

        pager = (WebViewPager) findViewById(R.id.viewpage);
        pager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        // Keeps up to four pages on each side of the current one attached, so the fragments found
        // by getWebFragment and the other lookups stay created as the user moves between pages.
        pager.setOffscreenPageLimit(4);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // During a drag the item at the reported position loses its check; when the page
                // settles, onPageSelected checks the new one. Dragging from page 1 toward 2
                // unchecks item 1, then onPageSelected(2) checks item 2.
                MenuItem item = bottomNavigationView.getMenu().getItem(position);
                if (item.isChecked()) {
                    item.setChecked(false);
                }
            }

            @Override
            public void onPageSelected(int position) {
                MenuItem item = bottomNavigationView.getMenu().getItem(position);
                item.setChecked(true);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Starting the service before binding keeps it running after onDestroy unbinds. An
        // exception from either call is swallowed, leaving mBinder null and no network watch
        // registered.
        try{
            Intent downLoadService = new Intent(this, DownloadService.class);
            startService(downLoadService);
            bindService(downLoadService, connection, BIND_AUTO_CREATE);
        }catch (Exception e){}

        // Observers are registered before the saved list is read and the share task starts, so
        // events raised by those steps have a handler.
        addEvent();

        // Loads the saved download list and shows its size on the download tab's badge; later
        // badge counts come from eventHandle.
        Utils.readDownListFromLocal();
        showDownloadBadge( Utils.downloadList.size());

        Utils.printMessage("创建Activity。。。。");

        // A URL passed under "shareurl" (null when the activity was not opened by a share) goes to
        // the background task, which forwards it after the library setup finishes.
        String shareUrl = getIntent().getStringExtra("shareurl");
        new UnzipTask().execute(shareUrl);

        // The update check is posted one second later on the main thread's handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 1000);

        // Old log files are pruned only if storage write permission is already granted; no
        // permission is requested here.
        if ( ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
            Utils.deleleLogFilesByLimit();
        }
        checkUpgradeMenu();
        initKeyboard();
    }

    /**
     * Threshold in pixels: if the visible window frame falls short of the root view by more than
     * this, the keyboard counts as shown.
     */
    private int SOFT_KEY_BOARD_MIN_HEIGHT = 250 ;

    /**
     * On every layout pass the root view's height is compared with the visible frame. Example:
     * root 2000 px, visible frame 0..1200 gives 800 > 250, so shown; frame 0..1950 gives 50, so
     * hidden. keyboardVisible makes each change reported once, and only the web or home page,
     * whichever is current, is told.
     */
    private void initKeyboard() {
        final View activityRootView = getWindow().getDecorView().findViewById(android.R.id.content);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                activityRootView.getWindowVisibleDisplayFrame(r);
                int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);
                int item = pager.getCurrentItem();
                if (heightDiff > SOFT_KEY_BOARD_MIN_HEIGHT) {
                    if (!keyboardVisible){
                        keyboardVisible = true;
                        Utils.printMessage("键盘弹起");
                        if ( item == FragmentType.WEB.ordinal()){
                            getWebFragment().keyboardShow(true);
                        }
                        if ( item == FragmentType.HOME.ordinal()){
                            getIconFragment().keyboardShow(true);
                        }
                    }
                } else {
                    if (keyboardVisible){
                        keyboardVisible = false;
                        Utils.printMessage("键盘落下");
                        if ( item == FragmentType.WEB.ordinal() ){
                            getWebFragment().keyboardShow(false);
                        }
                        if ( item == FragmentType.HOME.ordinal()){
                            getIconFragment().keyboardShow(false);
                        }
                    }
                }
            }
        });
    }

    /**
     * Last keyboard state reported to the fragments; written only by the layout listener in
     * initKeyboard.
     */
    private Boolean keyboardVisible = false ;

    private void showBottomView( Boolean visible ){
        if ( visible ){
            bottomNavigationView.setVisibility(View.VISIBLE);
        }else {
            bottomNavigationView.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the upgrade item once registered and switches the register item's title between
     * register and unregister; rerun each time the drawer is toggled so both reflect the current
     * state.
     */
    private void checkUpgradeMenu(){
        MenuItem upgrade = navigationView.getMenu().findItem(R.id.upgrade);
        MenuItem registerMenu = navigationView.getMenu().findItem(R.id.register);
        upgrade.setVisible(!Utils.isRegister());
        registerMenu.setTitle(getString( Utils.isRegister() ? R.string.unregister : R.string.register));
    }

    /**
     * Handlers registered here stay until ObservableManager's clear in onDestroy; events sent by
     * other components under these names reach the activity through them.
     */
    private void addEvent(){
        ObservableManager.newInstance().registerObserver(EventName.SEND_TO_ACTIVITY, eventHandle);
        ObservableManager.newInstance().registerObserver(EventName.FORE_GROUND, foreGround);
        ObservableManager.newInstance().registerObserver(EventName.NAV_MENU_TAP, new Function() {
            @Override
            public Object function(Object[] data) {
                // Toggles the drawer in either direction, then refreshes the register-dependent
                // menu items.
                if (drawerLayout.isDrawerOpen(GravityCompat.START)){
                    drawerLayout.closeDrawer(GravityCompat.START);
                }else {
                    drawerLayout.openDrawer( GravityCompat.START );
                }
                checkUpgradeMenu();
                return null;
            }
        });
        ObservableManager.newInstance().registerObserver(EventName.WEB_ICON_TAP, new Function() {
            @Override
            public Object function(Object[] data) {
                changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                return null;
            }
        });
        ObservableManager.newInstance().registerObserver(EventName.SHARE_URL_FROM_OTHER, new Function() {
            @Override
            public Object function(Object[] data) {
                // data[0] is the shared URL; it is relayed to the index fragment as "share-url",
                // the same message UnzipTask sends for a URL that came with the launch intent.
                String url = (String) data[0];
                Utils.printMessage("接收到URL为：",url);
                ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "share-url", url);
                return null;
            }
        });
        ObservableManager.newInstance().registerObserver(EventName.DOWNLOAD_LIMIT, new Function() {
            @Override
            public Object function(Object[] data) {
                // Repeated limit events while the upgrade dialog is tracked do nothing, because
                // showRegisterDialog returns early.
                showRegisterDialog();
                return null;
            }
        });
    }

    /**
     * Opens the pricing page in an external viewer with OPEN_WEB, so the key-entry dialog appears
     * when the user comes back.
     */
    private void gotoPriceWebPage(){
        Uri uri = Uri.parse("https://vendor.example/pricing/");
        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
        startActivityForResult(intent, OPEN_WEB);
    }

    /**
     * Non-null while the upgrade dialog is tracked; set once it is shown and cleared by the
     * dialog's onStop callback.
     */
    private UpgradeGuideDialog upgradeGuideDialog = null ;

    private void showRegisterDialog(){
        // Returns at once while a dialog from an earlier call is still tracked.
        if (upgradeGuideDialog != null ) return ;
        // Posted to the UI thread so callers on any thread can ask for the dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UpgradeGuideDialog dialog = new UpgradeGuideDialog(BottomNavigationViewActivity.this);
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
                upgradeGuideDialog = dialog ;
                dialog.setClickListener(new UpgradeGuideDialog.UpgradeTapListener() {
                    @Override
                    public void okTap() {
                        // Same route as gotoPriceWebPage: the browser result comes back as
                        // OPEN_WEB and leads to the key-entry dialog.
                        Uri uri = Uri.parse("https://vendor.example/pricing/");
                        Intent intent=new Intent(Intent.ACTION_VIEW,uri);
                        startActivityForResult(intent, OPEN_WEB);
                    }

                    @Override
                    public void enterTap() {
                        showEnterKeyDialog();
                    }

                    @Override
                    public void onStop() {
                        upgradeGuideDialog = null ;
                    }
                });
            }
        });
    }

    /**
     * Shows the key dialog. An empty key is ignored. If already registered, any non-empty key
     * unregisters, reopens this dialog and refreshes the home page. Otherwise the key goes to
     * Tools.registerApp, whose callback gets the JSON reply in data[1]: a missing or empty
     * error_message (optString gives "") counts as success, and the key is saved, a toast confirms
     * it and the home page refreshes. Any other message is shown as a toast.
     */
    private void showEnterKeyDialog(){

        EnterKeyDialog dialog = new EnterKeyDialog(this);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show(new DialogTapInterface() {
            @Override
            public void cancelTap() {
            }

            @Override
            public void okTap(String key) {
                if (key.isEmpty()){
                    return ;
                }
                if ( Utils.isRegister() ){
                    Utils.unRegister();
                    showEnterKeyDialog();
                    getIconFragment().checkShowByRegister();
                }else {
                    Tools.registerApp(BottomNavigationViewActivity.this, key, new Function() {
                        @Override
                        public Object function(Object[] data) {

                            JSONObject res = (JSONObject) data[1];
                            String err = res.optString("error_message");
                            if ( err.isEmpty() ){
                                // The key is stored before the confirmation toast is posted, so
                                // the icon page's checkShowByRegister sees the registered state.
                                Utils.register(key);
                                BottomNavigationViewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BottomNavigationViewActivity.this, getString(R.string.registerDone), Toast.LENGTH_SHORT).show();
                                    }
                                });
                                getIconFragment().checkShowByRegister();
                            }else {
                                BottomNavigationViewActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(BottomNavigationViewActivity.this, err, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                            return null;
                        }
                    });
                }
            }
        });
    }

    /**
     * Last clipboard text handled by the foreground check; identical content is never offered
     * twice, even when the earlier offer was dismissed.
     */
    private String lastPasteContent = "" ;

    /**
     * FORE_GROUND handler; foreData[0] is the activity now in front. One second later it reads the
     * clipboard and offers a download dialog only when the app was not opened by a share, the text
     * differs from last time, the front activity passes the class-name check, the text is a valid
     * web URL, it is in neither the download nor the file list, and Configuration reports the URL
     * as reachable.
     */
    private Function foreGround = new Function() {
        @Override
        public Object function(Object[] foreData) {
            new Handler().postDelayed( new Runnable() {
                @Override
                public void run() {
                    Utils.getClipboardContent(BottomNavigationViewActivity.this, new Function() {
                        @Override
                        public Object function(Object[] data) {

                            if ( Utils.isActiveByShare ){
                                return null ;
                            }

                            if ( BottomNavigationViewActivity.this == null ) return null ;
                            String url = (String) data[0];
                            Utils.printMessage("Clipboard's data:"+ url);
                            if ( lastPasteContent.equals(url)){
                                return null ;
                            }
                            // Recorded before the front-activity check, so text read while another
                            // activity is in front is also treated as seen.
                            lastPasteContent = url ;
                            Activity currentActivity = (Activity) foreData[0];
                            // Passes when the front activity's class name appears inside this
                            // class's name, which includes this class itself.
                            if ( getClass().getName().indexOf(currentActivity.getClass().getName()) == -1 ){
                                return null ;
                            }
                            if (  Patterns.WEB_URL.matcher(url).matches() && URLUtil.isValidUrl(url) && Utils.findDownloadItemByUrl(url) == null && Utils.findFileItemByUrl(url) == null){
                                if ( !Configuration.getInstance().isHttpAvailable(url)){
                                    return null;
                                }
                                final UpdateInfoDialog dialog = new UpdateInfoDialog(BottomNavigationViewActivity.this);
                                dialog.getWindow().setWindowAnimations(R.style.NoAnimationDialog);
                                dialog.show();
                                dialog.setTitle( getString(R.string.downloading));
                                dialog.setContent(url);
                                dialog.setVersion(getString(R.string.download_from_clip));
                                dialog.setOkButtonText( getString(R.string.title_download).toUpperCase());
                                dialog.setUpdateTapListner(new UpdateInfoDialog.UpdateTapListener() {
                                    @Override
                                    public void onTap() {
                                        dialog.dismiss();
                                        // The download itself is left to the index fragment, which
                                        // receives the URL as "copy-url".
                                        ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "copy-url", url );
                                    }
                                });
                            }
                            return null ;
                        }
                    });
                }
            }, 1000);
            return null ;
        }
    };

    /**
     * SEND_TO_ACTIVITY handler; data[0] names the action. "finish-red-dot" sets the files badge
     * from data[1], unless the files page is current. "page" switches to the web page and forwards
     * data[1] as OPEN_WEB_PAGE. The four download-status actions recount the list for the download
     * badge. Other actions, including the "close-activity" sent from onActivityResult, fall
     * through with no effect here.
     */
    private Function eventHandle = new Function() {
        @Override
        public Object function(Object[] data) {
            String action = (String) data[0];
            switch (action){
                case "finish-red-dot":{
                    Boolean isnew = (Boolean) data[1];
                    int item = pager.getCurrentItem();
                    if ( item == FragmentType.FILES.ordinal() ){
                        isnew = false ;
                    }
                    showFinishBadge(isnew);
                    break;
                }
                case "page":{
                    String url = (String) data[1];
                    changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                    ObservableManager.newInstance().notify(EventName.OPEN_WEB_PAGE, url);
                    break;
                }
                case "delete":
                case "downstart":
                case "downend":
                case "update-status":{
                    // Counts the adapter's list from DataModelManager, unlike onCreate, which uses
                    // Utils.downloadList for the first badge.
                    int count = DataModelManager.getInstance().getDownlistForAdapter().size();
                    showDownloadBadge( count );
                    break;
                }
            }
            return "" ;
        }
    };

    /**
     * Badge is shown for counts above zero and hidden otherwise, with the number set either way;
     * count 3 shows a visible "3", count 0 hides it.
     */
    private void showDownloadBadge(int count){
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.navigation_dashboard);
        if (count > 0){
            badge.setVisible(true);
        }else {
            badge.setVisible(false);
        }
        badge.setNumber(count);
    }

    /**
     * A plain badge with no number: only its visibility changes.
     */
    private void showFinishBadge(Boolean isnew){
        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.nav_view);
        BadgeDrawable badge = bottomNavigationView.getOrCreateBadge(R.id.navigation_files);
        badge.setVisible(isnew);
    }

    /**
     * Every caller switches without animation. PAUSE_WEB carries true for any target other than
     * the web page and false for the web page, so the web page is paused when left and resumed
     * when selected; PAGE_CHANGE then carries the new index.
     */
    private void changeFragmentByIndex(int index, boolean isSmooth){
        pager.setCurrentItem( index, isSmooth );
        ObservableManager.newInstance().notify(EventName.PAUSE_WEB, index != FragmentType.WEB.ordinal() );
        ObservableManager.newInstance().notify(EventName.PAGE_CHANGE, index);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the connection made in onCreate and releases the network watch before the
        // observers and the download manager are torn down.
        unbindService(connection);
        if (networkCallback != null) ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        ObservableManager.newInstance().clear();
        TinyDownloadManager.getInstance().onDestory();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }

    @Override
    public void onMenuTap(WebMenuType type) {
        if (type == WebMenuType.HOME){
            changeFragmentByIndex(FragmentType.HOME.ordinal(), false);
            showBottomView(true);
        }
    }

    /**
     * First fragment the manager lists that is visible, or null if none is.
     */
    private Fragment getVisibleFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment.isVisible())
                return fragment;
        }
        return null;
    }

    /**
     * First IndexFragment among the manager's fragments, or null before it is created; onKeyDown
     * and the keyboard listener use the result directly, so they rely on the page already
     * existing.
     */
    private IndexFragment getWebFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment instanceof IndexFragment){
                return (IndexFragment) fragment;
            }
        }
        return null;
    }

    /**
     * First NewIconsFragment the manager holds, or null; same lookup as getWebFragment.
     */
    private NewIconsFragment getIconFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment instanceof NewIconsFragment ){
                return (NewIconsFragment) fragment;
            }
        }
        return null;
    }

    /**
     * First DownloadFragment the manager holds, or null.
     */
    private DownloadFragment getDownloadingFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment instanceof DownloadFragment ){
                return (DownloadFragment) fragment;
            }
        }
        return null;
    }

    /**
     * First FilesFragment the manager holds, or null.
     */
    private FilesFragment getFileFragment(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for(Fragment fragment : fragments){
            if(fragment != null && fragment instanceof FilesFragment ){
                return (FilesFragment) fragment;
            }
        }
        return null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        getWebFragment();
        if (keyCode == KeyEvent.KEYCODE_BACK){
            Utils.printMessage("Message:"+ pager.getCurrentItem());
            if (pager.getCurrentItem() == FragmentType.WEB.ordinal()){
                if (getWebFragment().backPressed()){
                    return false ;
                }
            }
            if (pager.getCurrentItem() == FragmentType.HOME.ordinal()){
                if (getIconFragment().backPressed()){
                    return false ;
                }
            }
            if ( pager.getCurrentItem() == FragmentType.FILES.ordinal()){
                if ( getFileFragment().backPressed() ){
                    return false ;
                }
            }
            if (pager.getCurrentItem() == FragmentType.DOWNLOAD.ordinal()){
                getDownloadingFragment().backPressed();
            }
            return false ;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemFragmentInteraction(DataModel item) {

        if ( item instanceof DownloadItem ){
            DownloadItem downloadItem = (DownloadItem) item ;
            String filePath = downloadItem.getFilepath();
            File file = new File(filePath);
            if ( !filePath.equals("") && !filePath.contains("temp")){
                return ;
            }

            if ( downloadItem.disposable != null ){
                TinyDownloadManager.getInstance().stopDownload(downloadItem);
                return ;
            }

            if ( !Tools.isCanDownload() ){
                Utils.showToast(getString(R.string.onlywifitip));
                return ;
            }

            Snackbar.make(this.pager, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show();
            TinyDownloadManager.getInstance().startDownload(downloadItem.getUrl(), downloadItem, true);
        }else {
            PlaylistItem playlistItem = (PlaylistItem) item ;
            Intent intent = new Intent(this, PlaylistActivity.class);
            intent.putExtra("playlistid", playlistItem.getId());
            intent.putExtra("status", "download");
            startActivityForResult(intent, 10002);
        }
    }

    @Override
    public void OnFilesFragmentInteractionListener(Object obj) {

        if ( obj instanceof DownloadItem ){
            DownloadItem item = (DownloadItem) obj ;
            String filePath = item.getFilepath();
            File file = new File(filePath);
            try{
                Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName() + ".fileprovider", file);
                Intent shareIntent = new Intent(Intent.ACTION_VIEW);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setDataAndType(contentUri, "video/*");
                startActivity(shareIntent);
            }catch (Exception e){
                Utils.showToast(getString(R.string.file_open_err));
            }
            item.setIsnew(false);
            ObservableManager.newInstance().notify(EventName.FILES_FRAGMENT, "reddot", item );
            Utils.saveFileListToLocal();
        }else{
            PlaylistItem item = (PlaylistItem) obj ;
            Intent intent = new Intent(this, PlaylistActivity.class);
            intent.putExtra("playlistid", item.getId());
            intent.putExtra("status", "finish");
            startActivityForResult(intent, 10001);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode){
            case 10001:{
                Utils.printMessage("关闭Activity-file");
                ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "close-activity", requestCode );
                break;
            }
            case 10002:{
                Utils.printMessage("关闭Activity-download");
                ObservableManager.newInstance().notify(EventName.SEND_TO_ACTIVITY, "close-activity", requestCode );
                break;
            }
            case OPEN_WEB:{
                showEnterKeyDialog();
                break;
            }
            default:{
                break;
            }
        }
    }

    /**
     * Runs Utils.initDLAndFFmpeg on a background thread, then forwards any share URL from that
     * same thread; onPostExecute runs on the main thread after both steps.
     */
    private class UnzipTask extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            Utils.initDLAndFFmpeg();
            String shareUrl = params[0];
            if ( shareUrl != null ){
                ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "share-url", shareUrl );
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // The service may have connected while the library was loading.
            Utils.checkAutoDownload();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * The setting item returns true without closing the drawer; every other item closes it and
     * returns false. nav_home also sends HOME_MENU_TAP, and guide switches to the web page and
     * sends it the guide URL.
     */
    private NavigationView.OnNavigationItemSelectedListener navigationItemSelectedListener = new NavigationView.OnNavigationItemSelectedListener() {
        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // The drawer maps the shared ids to the same pager positions as the bottom bar:
            // nav_home to 0, navigation_home (web) to 1, dashboard to 2, files to 3.
            switch (item.getItemId()) {
                case R.id.nav_home:{
                    changeFragmentByIndex(FragmentType.HOME.ordinal(), false);
                    ObservableManager.newInstance().notify( EventName.HOME_MENU_TAP );
                    break;
                }
                case R.id.navigation_home:{
                    changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                    break;
                }
                case R.id.navigation_dashboard: {
                    changeFragmentByIndex(FragmentType.DOWNLOAD.ordinal(), false);
                    break;
                }
                case R.id.navigation_files: {
                    changeFragmentByIndex(FragmentType.FILES.ordinal(), false);
                    break;
                }
                case R.id.setting: {
                    showSettingLayer();
                    return true ;
                }
                case R.id.check_update: {
                    Tools.showLoading(false);
                    Tools.checkUpdate(BottomNavigationViewActivity.this, true);
                    break;
                }
                case R.id.guide: {
                    changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                    ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "guide-url", UrlConfig.INSTANCE.getGuideUrl());
                    break;
                }
                case R.id.upgrade:{
                    showRegisterDialog();
                    break;
                }
                case R.id.register:{
                    showEnterKeyDialog();
                    break;
                }
            }
            drawerLayout.closeDrawer(GravityCompat.START);
            return false;
        }
    };

    /**
     * Only permissions not yet granted are requested, under code 100. Example: with storage
     * already granted, asking for camera and storage requests camera only. If all are granted,
     * listener.onGranted() runs at once, before this method returns.
     */
    public void requestRunTimePermission(String[] permissions, PermissionListener listener){
        this.listener = listener;
        List<String> permissionList = new ArrayList<>();
        for (String permission: permissions){
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED){
                permissionList.add(permission);
            }
        }
        if (!permissionList.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), 100);
        }else {
            listener.onGranted();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 100 && grantResults.length > 0){
            List<String> acceptPermissions = new ArrayList<>();
            List<String> rejectPermissions = new ArrayList<>();
            for (int i = 0; i < grantResults.length; i++){
                int result = grantResults[i];
                if (result != PackageManager.PERMISSION_GRANTED){
                    rejectPermissions.add(permissions[i]);
                }else {
                    acceptPermissions.add(permissions[i]);
                }
            }
            if (rejectPermissions.isEmpty()){
                listener.onGranted();
            }else {
                listener.onDenied(rejectPermissions);
                listener.onGranted(acceptPermissions);
            }
        }

    }

    /**
     * Uses request code 10002, the same one as the download-side playlist screen, so
     * onActivityResult handles its return the same way.
     */
    private void showSettingLayer(){
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivityForResult(intent, 10002);
    }

    @Override
    public void onIconsFragmentMenuTap(MenuType type) {
        switch (type){
            case HELP:{
                changeFragmentByIndex(FragmentType.WEB.ordinal(), false);
                ObservableManager.newInstance().notify(EventName.INDEX_FRAGMENT, "guide-url", UrlConfig.INSTANCE.getGuideUrl());
                break;
            }
            case MENU:{
                ObservableManager.newInstance().notify(EventName.NAV_MENU_TAP );
                break;
            }
            case SETTING:{
                showSettingLayer();
                break;
            }
            case REGISTER:{
                showEnterKeyDialog();
                break;
            }
            case BUY:{
                gotoPriceWebPage();
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports resume to UmengSDK; onPause reports the matching pause.
        UmengSDK.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        UmengSDK.onPause(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
