/*
 * Hosts the in-app browser page: a WebView, a URL bar with a history panel, and a download button
 * that sends the current or shared URL into the download flow. Page loads report back through the
 * WebViewClient and WebChromeClient, which keep currentUrl, currentTitle, the bar text, the
 * bookmark and refresh icons and the saved last URL in step. Other screens drive the page through
 * ObservableManager events registered in addEvent, and page scripts call back through the java_obj
 * bridge. Each download path here ends in startDownload, which may ask for confirmation and then
 * requests storage permission before DownloadPermissionListener starts the job. The lateinit views
 * exist only after initView has run from onCreateView, so the state setter and event handlers rely
 * on that order.
 */
package com.zenravex.unitube.fragments

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.fragment.app.Fragment

import com.google.android.material.snackbar.Snackbar
import com.zenravex.unitube.R
import com.zenravex.unitube.ShareActivity
import com.zenravex.unitube.adapter.YoutubeListAdapter
import com.zenravex.unitube.data.HtmlSource
import com.zenravex.unitube.data.WebIconInfo
import com.zenravex.unitube.data.YoutubeListItem
import com.zenravex.unitube.interfaces.Function
import com.zenravex.unitube.layout.InputUrlLayout
import com.zenravex.unitube.layout.UrlHistoryLayout
import com.zenravex.unitube.observable.ObservableManager
import com.zenravex.unitube.tools.Configuration
import com.zenravex.unitube.tools.Constans
import com.zenravex.unitube.tools.DownloadAppend
import com.zenravex.unitube.tools.EventName
import com.zenravex.unitube.tools.Tools
import com.zenravex.unitube.tools.UrlUtil
import com.zenravex.unitube.tools.Utils
import com.zenravex.unitube.tools.UtilsKotlin
import com.zenravex.unitube.tools.WebMenuType
import com.zenravex.unitube.view.AboutDialog
import com.zenravex.unitube.view.AddSiteDialog
import com.zenravex.unitube.view.DownloadListDialog
import com.zenravex.unitube.view.NewWebView
import com.zenravex.unitube.view.SettingDialog

import io.reactivex.disposables.CompositeDisposable

import java.util.Timer
import java.util.regex.Pattern

import org.json.JSONException
import org.json.JSONObject

class IndexFragment : Fragment() {
    private var position: Int = 0
    private var mListener: OnFragmentInteractionListener? = null

    private lateinit var urlInput: EditText
    private lateinit var webView: NewWebView
    private lateinit var inputUrlLayout: InputUrlLayout
    private lateinit var homeButton: View
    private var currentUrl = ""
    private var currentTitle = ""
    private lateinit var downloadButton: View
    private lateinit var webProgressBar: ProgressBar
    private lateinit var webStateLayout: LinearLayout
    private lateinit var inputStateLayout: LinearLayout
    private lateinit var currentView: View
    private lateinit var urlHistoryLayout:UrlHistoryLayout

    private var isScrollWeb = false
    private var shakeAnimator: ObjectAnimator? = null
    private lateinit var scrollTimer: Timer

    private val compositeDisposable = CompositeDisposable()
    private var _currentState = IndexFragmentState.NORMAL

    /**
     * Switching state redraws the bar: HISTORY shows the history panel and refreshes it from the
     * clipboard and recent URLs, while NORMAL drops focus and the keyboard. The setter reads the
     * lateinit views, so it can only be used after initView; the starting NORMAL value is stored
     * directly and never runs this code.
     */
    var currentSate: IndexFragmentState
        get()=_currentState
        set(value) {
            this._currentState = value
            inputUrlLayout.inputStatus = if(value==IndexFragmentState.HISTORY) InputUrlLayout.UrlInputStatus.HISTORY else InputUrlLayout.UrlInputStatus.NORMAL
            if(value==IndexFragmentState.NORMAL){
                urlInput.clearFocus()
                Utils.hideKeyboard(urlInput)
            }else{
                urlHistoryLayout.checkClipboard()
                urlHistoryLayout.updateRecentUrls()
            }

            inputStateLayout.visibility=if(value==IndexFragmentState.HISTORY) View.VISIBLE else View.GONE
            homeButton.visibility=View.INVISIBLE
            // The button downloads the bar's URL, so it stays hidden for a site in disableHttps.
            downloadButton.visibility=if(value==IndexFragmentState.NORMAL && Configuration.getInstance().isHttpAvailable(urlInput.text.toString())) View.VISIBLE else View.GONE
    }
    private fun isScrollWeb(): Boolean {
        return this.isScrollWeb
    }

    internal fun setScrollWeb(value: Boolean) {
        this.isScrollWeb = value
    }

    /**
     * Plays a one-off horizontal slide of view from fromX to toX over time milliseconds, 100 by
     * default.
     */
    fun animateTranslateX(view: View, fromX: Float, toX: Float, time: Long = 100L) {
        val ty1 = ObjectAnimator.ofFloat(view, "translationX", fromX, toX)
        ty1.duration = time
        ty1.start()
    }

    /**
     * The keyframes swing the view left and right with shrinking offsets over time milliseconds
     * and end back at 0. While a shake runs, shakeAnimator is non-null, so further calls are
     * ignored until onAnimationEnd clears it; three page updates within one second therefore give
     * one shake.
     */
    fun shakeDownloadButton(view: View, time: Long = 1000L) {
        if (shakeAnimator != null)
            return
        shakeAnimator = ObjectAnimator.ofFloat(view, "translationX", 0f, -30f, 30f, -20f, 15f, -10f, 5f, 0f)
        shakeAnimator?.let { ani ->
            ani.duration = time
            ani.start()

            ani.addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {}

                override fun onAnimationEnd(animation: Animator) {
                    shakeAnimator?.cancel()
                    shakeAnimator = null
                }

                override fun onAnimationCancel(animation: Animator) {}

                override fun onAnimationRepeat(animation: Animator) {}
            })

        }
        println("shakeDownloadButton")
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The position comes from the bundle built by newInstance; without arguments it stays 0.
        arguments?.let {
            position = it.getInt(ARG_POSITION)
        }

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_index, container, false)
        // currentView must be set before initView, which reads it to find the input and history
        // layouts, and checkShare posts on it afterwards.
        this.currentView = view
        this.initView(view)
        checkShare()
        return view
    }

    /**
     * Downloads whatever the URL bar holds, which doUpdateVisitedHistory keeps equal to the page's
     * latest history URL unless the user has typed since.
     */
    var downloadTap= View.OnClickListener { view ->
        val url = urlInput.text.toString()
        val strCookie = CookieManager.getInstance().getCookie(url)
        Utils.printMessage("COOKIE:", strCookie)
        startDownload(url)
    }


    /**
     * The download only starts from DownloadPermissionListener.onGranted once storage permission
     * is granted; a denial just shows a toast.
     */
    private fun startDownloadByJSON(url: String) {
        Tools.requestSToragePermissions(DownloadPermissionListener(url))
    }

    private val htmlSource = HtmlSource()

    /**
     * With the "default" setting off, which is its default value, a download first needs the
     * SettingDialog's OK, and cancel drops it; with it on, the download starts at once. For a
     * playlist URL Tools.showLoading is called, and the DOWNLOAD_DATA handler hides the loading
     * again when the playlist's data arrives.
     */
    private fun startDownload(url: String) {

        val isPlaylist = Configuration.getInstance().isPlayListByUrl(url)


        val isQuickDownload = Utils.getSettingSharedPreferences().getBoolean("default", false)
        if (!isQuickDownload) {
            SettingDialog(context!!).showWithCallback(object : SettingDialog.TapListener {
                override fun okCallback() {
                    Snackbar.make(webView, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show()
                    startDownloadByJSON(url)
                    if (isPlaylist)
                        Tools.showLoading(false)
                }

                override fun cancelCallback() {

                }

            })
        } else {
            Snackbar.make(webView, getString(R.string.startdownload), Snackbar.LENGTH_SHORT).show()
            startDownloadByJSON(url)
            if (isPlaylist)
                Tools.showLoading(false)
        }


    }

    private fun initView(view: View) {

        this.webStateLayout = view.findViewById(R.id.state_web_layout)
        this.inputStateLayout = view.findViewById(R.id.state_input_layout)
        this.inputUrlLayout=currentView.findViewById(R.id.input_url_layout)
        this.urlHistoryLayout=currentView.findViewById(R.id.url_history_layout)

        this.inputUrlLayout.setOnListener(object : InputUrlLayout.InputUrlLayoutListener {
            override fun buttonTap(type: InputUrlLayout.ButtonType, button: ImageButton) {
                when (type) {
                    InputUrlLayout.ButtonType.BACK -> {
                        this@IndexFragment.backPressed()
                    }
                    InputUrlLayout.ButtonType.SETTING -> {
                        SettingDialog(context!!).show()
                    }
                    InputUrlLayout.ButtonType.BOOKMARK -> {
                        // A filled bookmark icon means the open page already matches a saved site
                        // (see doUpdateVisitedHistory), so the tap does nothing; otherwise the
                        // add-site dialog opens with the page title and the bar's URL.
                        if (button.tag == R.drawable.ic_bookmark_black_24dp)
                            return

                        val dialog = AddSiteDialog(
                            context!!,
                            WebIconInfo.TYPE_OTHER
                        )
                        dialog.showDialog()
                        dialog.setTitleAndSite(currentTitle, urlInput!!.text.toString())

                    }
                    InputUrlLayout.ButtonType.REFREASH -> {
                        // The close icon is shown while progress is below 100, so this tap stops a
                        // running load; with the refresh icon it reloads currentUrl rather than
                        // the bar text.
                        if (button.tag == R.drawable.ic_close_black_24dp) {
                            this@IndexFragment.webView.stopLoading()
                            showIcon(button, R.drawable.ic_refresh_black_24dp)
                        } else {
                            this@IndexFragment.webView.loadUrl(currentUrl)
                        }

                    }

                    InputUrlLayout.ButtonType.HOME -> {
                        mListener!!.onMenuTap(WebMenuType.HOME)
                    }
                    InputUrlLayout.ButtonType.PASTE -> {
                        // The bar's text goes to the clipboard before the switch to HISTORY, whose
                        // setter calls checkClipboard right after the copy.
                        Utils.copyToClipboard(inputUrlLayout.inputEditText!!.text.toString())
                        currentSate = IndexFragmentState.HISTORY
                        Utils.showToast(getString(R.string.link_copied_to_clipboard))
                    }
                    InputUrlLayout.ButtonType.MENU -> {
                        ObservableManager.newInstance()
                            .notify(EventName.NAV_MENU_TAP)
                    }
                    InputUrlLayout.ButtonType.INFO->{
                        AboutDialog(context!!).show()
                    }
                    else->{}
                }

            }
        })

        this.urlInput=inputUrlLayout.inputEditText

        urlInput.hint = Configuration.getInstance().defaultIndexHttp
        // On the keyboard's action the typed text becomes a URL, is added to history, is opened,
        // and the state returns to NORMAL.
        urlInput.setOnEditorActionListener { v, actionId, event ->
            println("完成事件:" + v.text)

            var httpUrl = urlInput.text.toString()

            if (!Patterns.WEB_URL.matcher(httpUrl)
                    .matches() && !URLUtil.isValidUrl(httpUrl)
            )
                httpUrl = "https://www.youtube.com/results?search_query=" + Uri.encode(httpUrl)

            if (!URLUtil.isNetworkUrl(httpUrl)) {
                httpUrl = "http://$httpUrl"
            }

            UtilsKotlin.addUrlToHistory(httpUrl)
            this.openUrl(httpUrl)
            currentSate = IndexFragmentState.NORMAL


            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            false
        }

        // Fires on every change, including setText calls from openUrl, doUpdateVisitedHistory and
        // texturlEdit, so the recent-URL list follows the bar text.
        this.urlInput.addTextChangedListener(object :TextWatcher{
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    var url = this@IndexFragment.urlInput.text.toString()
                    urlHistoryLayout.updateRecentUrls(url)
                }

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                }

                override fun afterTextChanged(s: Editable) {

                }

            })


        this.homeButton = view.findViewById(R.id.button_home1)
        homeButton.setOnClickListener {
            mListener!!.onMenuTap(WebMenuType.HOME)
        }
        this.downloadButton = view.findViewById(R.id.button_download)
        downloadButton.setOnClickListener (downloadTap)
        this.webProgressBar = view.findViewById(R.id.web_progress)

        this.webView = view.findViewById(R.id.index_webview)
        // JavaScript is needed both for the per-site scripts injected in doUpdateVisitedHistory
        // and for page code calling the java_obj bridge.
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(InJavaScriptLocalObj(), "java_obj")

        webView.settings.setSupportZoom(true)
        webView.settings.builtInZoomControls = true
        webView.settings.displayZoomControls = false
        webView.settings.domStorageEnabled = true

        webView.requestFocus()
        // Wide viewport with overview mode lays pages out at their own viewport width and zooms
        // out to fit the screen.
        webView.settings.useWideViewPort = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.defaultTextEncodingName = "utf-8"


        webView.webViewClient = object : android.webkit.WebViewClient() {
            override fun onPageFinished(view: android.webkit.WebView, url: String) {
                super.onPageFinished(view, url)
                println("onPageFinished:" + view.url)
            }

            override fun onPageCommitVisible(view: WebView, url: String) {
                super.onPageCommitVisible(view, url)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                println("overLoadUrl:" + view.url)


                return super.shouldOverrideUrlLoading(view, request)
            }

            // Runs for each new history entry, including in-page URL changes that start no new
            // page load, so the fragment tracks the current URL here. It updates the bar, shakes
            // the download button, saves last_url for showLastUrl on the next start, sets the
            // bookmark icon and hands the URL to htmlSource before injecting any per-site script.
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                super.doUpdateVisitedHistory(view, url, isReload)
                currentUrl = url
                urlInput.setText(currentUrl)
                println("doUpdateVisitedHistory:" + url)


                shakeDownloadButton(downloadButton)


                val sharePreference = Utils.getSharedPreferences(Constans.SAVA_DATA_KEY)
                var editor = sharePreference.edit()
                editor.putString("last_url", url)
                // commit writes synchronously, so last_url is stored before this callback returns.
                editor.commit()

                var iconList = Utils.iconListList
                var isBookmarkIndex = false
                iconList.forEach { webIconInfo ->
                    if (webIconInfo.getUrl() == this@IndexFragment.currentUrl) {
                        isBookmarkIndex = true
                        return@forEach
                    }
                }
                var hotList = Utils.hotListList
                hotList.forEach { webIconInfo ->
                    if (webIconInfo.getUrl() == this@IndexFragment.currentUrl) {
                        isBookmarkIndex = true
                        return@forEach
                    }
                }

                showIcon(inputUrlLayout.buttonBookMark, if(isBookmarkIndex) R.drawable.ic_bookmark_black_24dp else R.drawable.ic_bookmark_border_black_24dp)

                htmlSource.setUrl(this@IndexFragment.currentUrl)
                // When the configuration holds script text for this URL, it runs in the page
                // through a javascript: URL.
                var httpConf = Configuration.getInstance().getHttpConfigByUrl(currentUrl)
                if (httpConf != null) {
                    Utils.printMessage("READ json:", httpConf)
                    webView!!.loadUrl("javascript:" + httpConf)
                }


            }
        }

        webView.webChromeClient = object : android.webkit.WebChromeClient() {
            override fun onProgressChanged(view: android.webkit.WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                println("网页加载进度:$newProgress")

                // At 100 the progress bar hides and the refresh icon returns; below 100 the close
                // icon is shown, and its tag is what the REFREASH tap tests.
                webProgressBar.progress = newProgress
                webProgressBar.visibility =
                    if (newProgress == 100) android.view.View.INVISIBLE else android.view.View.VISIBLE

                if(newProgress<100){
                    showIcon(inputUrlLayout.buttonRefreash, R.drawable.ic_close_black_24dp)
                }else{
                    showIcon(inputUrlLayout.buttonRefreash, R.drawable.ic_refresh_black_24dp)

                }
            }

            override fun onReceivedTitle(view: android.webkit.WebView, title: String) {
                super.onReceivedTitle(view, title)
                // Kept for the add-site dialog, which receives it as the site's title.
                currentTitle = title

            }
        }

        // Touching the page takes focus and the keyboard away from the bar; the fragment state is
        // left as it is.
        webView.setOnTouchEventListener { ev ->

            when (ev.getAction()) {
                MotionEvent.ACTION_DOWN -> {
                    this.urlInput.clearFocus()
                    Utils.hideKeyboard(this.urlInput)
                }

                MotionEvent.ACTION_UP -> println("网页弹起")

                MotionEvent.ACTION_MOVE -> println("网页滑动")


            }
        }

        scrollTimer = Timer()

        webView.setOnScrollChangeListenerNew(object : NewWebView.OnScrollListener {
            // Each scroll event marks the page as scrolling and replaces the timer, so
            // ScrollCheckTask first runs 100 ms after the last scroll event and then every 1000 ms
            // until the next scroll cancels it. A fling reporting for 500 ms thus leaves one task,
            // starting 100 ms after the fling stops.
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                setScrollWeb(true)
                scrollTimer.cancel()
                scrollTimer = Timer()
                scrollTimer.schedule(ScrollCheckTask(this@IndexFragment), 100, 1000)

            }

            override fun onPageEnd(l: Int, t: Int, oldl: Int, oldt: Int) {
                Utils.printMessage("滚动到网页底部")
            }

            override fun onPageTop(l: Int, t: Int, oldl: Int, oldt: Int) {
            }
        })


        initUrlHistory()

        // showLastUrl is called only after every view above is found, since openUrl touches the
        // web view, the bar and the download button.
        showLastUrl()

        addEvent()
    }

    private fun checkShare() {
        // Once the page is in the window: the downloads page, created after this one, takes the "start" message.
        currentView.post {
            // Runs only with Utils.isLoadAsset set and a shared URL waiting; the "share-url"
            // handler clears ShareActivity.shareUrl, so one share starts its downloads once.
            if (Utils.isLoadAsset && ShareActivity.shareUrl != null)
                ObservableManager.newInstance()
                    .notify(EventName.INDEX_FRAGMENT, "share-url", ShareActivity.shareUrl)
        }
    }


    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * true pauses the web view and false resumes it; openUrl always resumes first, so a page
     * opened while paused still runs.
     */
    fun pauseWeb(bool: Boolean) {

        if (bool) {
            webView.onPause()
        } else {
            webView.onResume()
        }

    }

    /**
     * Handlers are keyed by event name and read their arguments by position from data, in the
     * order given to notify.
     */
    private fun addEvent() {

        ObservableManager.newInstance()
            .registerObserver(EventName.OPEN_WEB_PAGE, Function<Any, Any> { data ->
                val url = data[0] as String
                this@IndexFragment.openUrl(url)
                null
            })

        ObservableManager.newInstance()
            .registerObserver(EventName.DOWNLOAD_DATA, Function<Any, Any> { data ->
                val type = data[0] as String
                val json = data[1] as JSONObject
                // Only "playlist" data is handled here: it opens the playlist dialog and hides the
                // loading shown by startDownload.
                if (type == "playlist") {
                    showYoutubeListDialog(json)
                    Tools.hideLoading()
                }
                null
            })

        ObservableManager.newInstance()
            .registerObserver(EventName.HOME_MENU_TAP, HomeMenuTapFunction())

        ObservableManager.newInstance()
            .registerObserver(EventName.WEB_ICON_TAP, Function<Any, Any> { data ->
                val url = data[0] as String
                this@IndexFragment.openUrl(url)
                null
            })

        ObservableManager.newInstance()
            .registerObserver(EventName.PAUSE_WEB, Function<Any, Any> { data ->
                val isPause = data[0] as Boolean
                this@IndexFragment.pauseWeb(isPause)
                null
            })

        ObservableManager.newInstance()
            .registerObserver(EventName.INDEX_FRAGMENT, Function<Any, Any> { data ->
                val cmd = data[0] as String

                // Commands for this page arrive as a name in data[0] and, for the ones below, a
                // URL in data[1]; unknown commands are ignored.
                when (cmd) {
                    "addWeb" ->
                        try {
                            // The ArrayIndexOutOfBoundsException catch covers an "addWeb" sent
                            // without a URL; the filled icon is shown only when the added site is
                            // the open page.
                            val url = data[1] as String
                            val isSave = url == currentUrl
                            showIcon(inputUrlLayout.buttonBookMark, if(isSave) R.drawable.ic_bookmark_black_24dp else R.drawable.ic_bookmark_border_black_24dp)
                        } catch (ex: ArrayIndexOutOfBoundsException) {
                            ex.printStackTrace()
                        }

                    "delete-icon" -> {
                        val url = data[1] as String
                        // Deleting another site leaves this page's bookmark as it is.
                        if (url == currentUrl) showIcon(inputUrlLayout.buttonBookMark, R.drawable.ic_bookmark_border_black_24dp)
                    }
                    "share-url", "copy-url" -> {
                        val shareUrl = data[1] as String

                        try {
                            // Each candidate URL from the shared text that passes the three checks
                            // starts its own download, so text with two video links starts two,
                            // each possibly behind its own confirmation dialog. An exception ends
                            // the loop at that point, and shareUrl is cleared either way.
                            val strArray = Utils.getCompleteUrls(shareUrl)
                            Utils.printMessage("Guess URL:", strArray.toString())
                            for (i in 0 until strArray.size) {
                                val tmpUrl = strArray[i]
                                if (Patterns.WEB_URL.matcher(tmpUrl).matches() && URLUtil.isValidUrl(
                                        tmpUrl)
                                    && Configuration.getInstance().isHttpAvailable(tmpUrl))
                                    startDownload(tmpUrl)
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                        ShareActivity.shareUrl = null
                    }
                    "guide-url" -> {
                        val url = data[1] as String
                        this@IndexFragment.openUrl(url)

                    }
                }
                null
            })
    }


    /**
     * Bridge object exposed to page scripts as java_obj; its annotated methods are called on a
     * WebView background thread, not the main thread.
     */
    inner class InJavaScriptLocalObj {
        @android.webkit.JavascriptInterface
        fun showSource(html: String) {
            println("====>html=$html")
            htmlSource.setHtml(html)
            val pattern = Pattern.compile("<link rel=\"canonical\" href=\"(.*\\d+/)\"")
            val matcher = pattern.matcher(htmlSource.getHtml())
            if (matcher.find()) {
                Utils.printMessage("找到了，输出")
                Utils.printMessage(matcher.groupCount().toString() + "", matcher.group(1))
                htmlSource.setFindUrl(matcher.group(1))
            } else {
                htmlSource.setFindUrl("")
            }
        }

        @android.webkit.JavascriptInterface
        fun downloadTap(str: String?) {
            Utils.printMessage(str)
            // Page scripts pass a JSON item whose "page_url" is the URL to download. Both the open
            // page and that URL must pass isHttpAvailable, or the tap is ignored. Bad JSON or a
            // missing page_url throws JSONException, which is only logged.
            try {
                val item = JSONObject(str)
                val url = item.getString("page_url")
                val pageUrl = currentUrl
                if (!Configuration.getInstance().isHttpAvailable(pageUrl)
                    || !Configuration.getInstance().isHttpAvailable(url)
                ) {
                    return
                }
                val metadata = item.optString("metadata")
                if (metadata != null) {
                    // The item's metadata is stored under its URL before the download is posted.
                    DownloadAppend.getInstance().setMetaData(url, metadata)
                }
                // startDownload is posted to the UI thread because it shows dialogs and snackbars;
                // with no activity nothing starts.
                activity?.runOnUiThread { startDownload(url) }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }

        @android.webkit.JavascriptInterface
        fun showDescription(str: String) {
            println("====>html=$str")
        }

    }

    // The button keeps the icon's id in its tag for the taps to compare: every getDrawable of a
    // vector gives a drawable with its own state, so the drawables themselves never match.
    private fun showIcon(button: ImageButton, id: Int) {
        button.setBackgroundResource(id)
        button.tag = id
    }

    /**
     * Used for every navigation from the bar, events and startup. Unlike the state setter, it
     * hides the download button with INVISIBLE, keeping its place, when the URL is not available.
     * A null url throws at the !!.
     */
    private fun openUrl(url: String?) {
        pauseWeb(false)
        webView!!.loadUrl(url!!)
        this.urlInput!!.setText(url)

        val isAvailable = Configuration.getInstance().isHttpAvailable(url)
        downloadButton!!.visibility = if (!isAvailable) View.INVISIBLE else View.VISIBLE

    }

    private fun showLastUrl() {
        val sharePreference = context!!.getSharedPreferences(Constans.SAVA_DATA_KEY, Context.MODE_PRIVATE)
        // A missing or empty last_url opens Configuration's default page, as on first launch;
        // otherwise the page from the previous session reopens.
        val lastUrl = sharePreference.getString("last_url", "")
        var showUrl: String?
        if (lastUrl == "")
            showUrl = Configuration.getInstance().defaultIndexHttp
        else
            showUrl = lastUrl


        openUrl(showUrl)
    }

    fun onButtonPressed(uri: Uri) {
        if (mListener != null) {
            mListener!!.onFragmentInteraction(uri)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement OnFragmentInteractionListener or attaching fails; the
        // home taps use mListener with !!, so they rely on the fragment being attached.
        if (context is OnFragmentInteractionListener) {
            mListener = context
        } else {
            throw RuntimeException(context.toString() + " must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    override fun onDestroy() {
        compositeDisposable.dispose()
        super.onDestroy()
    }

    /**
     * Builds playlist rows from the json's "videos", "playlistid" and "url". An item is marked
     * current when its v parameter equals the v of the page URL; a page ...watch?v=abc with items
     * v=xyz and v=abc gives row 1 not current and row 2 current. Each item also gets its 1-based
     * index and the playlist id. A missing key throws JSONException, which is logged and shows no
     * dialog.
     */
    private fun showYoutubeListDialog(json: JSONObject) {

        try {
            val array = json.getJSONArray("videos")
            val playlistId = json.getString("playlistid")
            val webUrl = json.getString("url")
            var urlEntity = UrlUtil.getInstance().parse(webUrl)
            var queryId = ""
            if (urlEntity.params != null) {
                queryId = urlEntity.params.get("v") ?: ""
            }
            val list = ArrayList<YoutubeListItem>()
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                val itemUrl = item.getString("url")
                urlEntity = UrlUtil.getInstance().parse(itemUrl)
                val current = urlEntity.params != null && urlEntity.params.get("v") != null && urlEntity.params.get(
                    "v") == queryId

                item.put("index", i + 1)
                item.put("playlistid", playlistId)
                item.put("current", current)
                list.add(YoutubeListItem(item))
            }


            val adapter = YoutubeListAdapter(context!!, R.layout.youtube_list_item, list)

            // runOnUiThread puts the dialog on the main thread whichever thread sent
            // DOWNLOAD_DATA; with no activity the dialog is skipped.
            activity?.runOnUiThread {

                val dialog = activity?.let { DownloadListDialog(it) }
                dialog!!.setHttpUrl(webUrl)
                dialog!!.show()
                dialog!!.setListViewAdater(adapter)
                // Back cannot close the dialog, but a tap outside it can.
                dialog!!.setCancelable(false)
                dialog!!.setCanceledOnTouchOutside(true)
            }


        } catch (e: JSONException) {
            e.printStackTrace()
        }

    }


    /**
     * Contract the host activity fulfils; onMenuTap receives the taps from both home buttons.
     */
    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri?)
        fun onMenuTap(type: WebMenuType)
    }

    fun initUrlHistory() {
        this.urlHistoryLayout.setOnUrlHistoryLayoutListener(object : UrlHistoryLayout.UrlHistoryLayoutListener {
            // A tapped history URL goes out as WEB_ICON_TAP, which addEvent routes to openUrl, and
            // then the panel closes.
            override fun textUrlTap(url: String) {
                ObservableManager.newInstance().notify(EventName.WEB_ICON_TAP, url)
                currentSate = IndexFragmentState.NORMAL
            }

            override fun texturlEdit(url: String) {
                // Puts the URL in the bar for editing with the cursor at its end; the panel stays
                // open and the text watcher refreshes it.
                urlInput.setText(url)

                urlInput.setSelection(url.length)
            }

        })
    }

    fun keyboardShow(bool: Boolean) {
        // Only a shown keyboard with the bar focused opens HISTORY; a hidden keyboard leaves the
        // state as it is.
        if (bool) {
            if (this.urlInput.isFocused)
                currentSate = IndexFragmentState.HISTORY
        }
    }

    fun backPressed(): Boolean {




        // Returns true when it handled back, first by closing the history panel and then by going
        // back in the web view; false leaves back to the host.
        if (currentSate == IndexFragmentState.HISTORY) {
            currentSate = IndexFragmentState.NORMAL
            return true
        } else {
            if (this.webView.canGoBack()) {
                this.webView.goBack()
                return true
            }else{
                return false
            }
        }
    }


    companion object {

        val SOFT_KEY_BOARD_MIN_HEIGHT = 200

        private val ARG_POSITION = "position"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment IndexFragment.
         */
        @JvmStatic
        fun newInstance(position: Int): IndexFragment {
            val fragment = IndexFragment()
            val args = Bundle()
            // The position goes into the arguments, which the system keeps when it recreates the
            // fragment, and onCreate reads it back.
            args.putInt(ARG_POSITION, position)
            fragment.arguments = args
            return fragment
        }
    }


}
