/*
 * Hosts a full-screen dialog that wraps an X5 WebView, loads the page set by InitInfo, and bridges
 * that page to the owning PKWebviewActivity. InitInfo has to run before the dialog is created,
 * because onCreate loads the static strUrl after it configures the window, the settings and the
 * clients and registers this object as the "appPay" JavaScript interface. Page scripts call the
 * @JavascriptInterface methods, which forward to the activity. Results go back through Java-only
 * methods such as aliPayResult, setExtraData and setUserInfo, which post a javascript: URL onto
 * the WebView. handlerMsg moves logo hiding and alerts onto the main looper, and dismiss nulls
 * webView, which every posting method checks first.
 */
package com.pelranor.tmgp.lydr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.qq.gdt.action.GDTAction;
import com.tencent.smtt.export.external.interfaces.JsResult;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.DownloadListener;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XFiveWebView extends Dialog {
    /**
     * Static state shared by every instance, written by InitInfo; onCreate loads strUrl, and
     * forceUpdate uses its host as the reference.
     */
    protected static String strUrl = "";
    protected static String strTitle = "";
    protected static String strNeedRotate = "";
    protected static int needWidth = 0;
    protected static int needHeight = 0;
    public ImageView logo = null;
    private Handler mHandler;
    /**
     * Set only by quiApp; once true, the back key stops posting closeApp() and mHidePart2Runnable
     * stops rescheduling itself.
     */
    private boolean bQuitReqIsSend = false;
    /**
     * Cleared in onPageStarted each time a navigation begins.
     */
    public boolean bPageIsLoaded = false;
    /**
     * Sent only when shouldOverrideUrlLoading reloads a wx.tenpay.com URL; onCreate fills in the
     * Referer, choosing its value from PKWebviewActivity.isTest.
     */
    public HashMap<String, String> extraHeaders = new HashMap<>();


    /**
     * Call this before the dialog is shown, since onCreate reads strUrl. The extra argument is not
     * stored, the sizes are reset to 0 and strNeedRotate is always set to "1".
     */
    public static void InitInfo(String url, String title, String extra) {
        strUrl = url;
        strTitle = title;
        needWidth = 0;
        needHeight = 0;
        strNeedRotate = "1";
    }

    /**
     * Full-screen, title-less theme handed to the Dialog constructor.
     */
    private static int iWndStyle = android.R.style.Theme_NoTitleBar_Fullscreen;
    public Handler handlerMsg = null;

    private PKWebviewActivity mainActivity = null;

    FrameLayout layout_webview;

    /**
     * Each of these holds the last value passed to its setter, so the posted runnable reads it
     * when it later runs on the WebView.
     */
    private String payInfo = "";
    private String extraData = "";
    private String myExtraData = "";
    private String userInfo = "";
    private String soundinfo;

    private static final int SDK_PAY_FLAG = 1;
    private static final int SDK_AUTH_FLAG = 2;

    /**
     * The context is cast to PKWebviewActivity, so any other Context type throws
     * ClassCastException here.
     */
    public XFiveWebView(Context context) {
        super(context, iWndStyle);
        mainActivity = (PKWebviewActivity) context;
    }

    @Override
    public void dismiss() {
        // If destroy throws, the exception is printed and the field is not nulled; otherwise the
        // later posting methods see null and skip the page call.
        if (webView != null) {
            try {
                webView.destroy();
                webView = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            System.out.println("webview destroy");
        }
        super.dismiss();
    }


    @Override
    public void show() {
        long showtime = System.currentTimeMillis();
        log("showtime:" + showtime);
        super.show();
    }

    public void OnClickClose() {
        // The activity is notified first, because the next line kills the whole process and
        // nothing after it runs.
        mainActivity.OnWebviewClose();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        System.out.println("MyWebView onCreate,strNeedRotate" + strNeedRotate);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // On API 28 and above, content may extend into display-cutout areas on the short edges;
        // older versions add FLAG_FULLSCREEN instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // First, lighter immersive pass; mHidePart2Runnable later applies the fuller flag set.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); //隐藏导航
        if (PKWebviewActivity.isTest)
            extraHeaders.put("Referer", "https://staging.h5app.example");
        else
            extraHeaders.put("Referer", "https://h5app.example");
        // Back cannot cancel the dialog; onKeyDown handles the back key instead.
        setCancelable(false);


        // Layout and ids are looked up by name through RTools, so the layout must contain "logo",
        // "webViewFrameLayout" and "xfivewebview" (plus "title" for ChangeTitle).
        setContentView(RTools.getLayout("xfivewebview"));

        logo = findViewById(RTools.getID("logo"));
        layout_webview = findViewById(RTools.getID("webViewFrameLayout"));

        //获取当前屏幕信息
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Message codes: 1 and 2 hide the logo, and 3 shows msg.obj as an alert. onPageStarted
        // sends 1 and onJsAlert sends 3, so these UI changes run on the main looper whatever
        // thread the callback came from.
        handlerMsg = new Handler(mainActivity.getMainLooper()) {
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    logo.setVisibility(View.INVISIBLE);
                } else if (msg.what == 2) {
                    logo.setVisibility(View.INVISIBLE);
                } else if (msg.what == 3) {
                    AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                            .setTitle("提示")
                            .setMessage((String) msg.obj)
                            .setPositiveButton("确定", null)
                            .create();
                    dialog.show();
                }

            }
        };
        // The webView field stays null until this line, so GetWebView and the posting methods do
        // nothing before onCreate.
        webView = findViewById(RTools.getID("xfivewebview"));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        webView.requestFocus();
        webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Cache, database and geolocation storage go into private app directories created on
        // demand by getDir.
        webView.getSettings().setAppCachePath(this.getContext().getDir("appcache", Context.MODE_PRIVATE).getPath());
        webView.getSettings().setDatabasePath(this.getContext().getDir("databases", Context.MODE_PRIVATE).getPath());
        webView.getSettings().setGeolocationDatabasePath(this.getContext().getDir("geolocation", Context.MODE_PRIVATE).getPath());
        // The package name is appended with no separator, so the page sees it at the very end of
        // the user-agent string.
        webView.getSettings().setUserAgentString(webView.getSettings().getUserAgentString() + "com.pelranor.tmgp.lydr");
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setAppCacheMaxSize(Long.MAX_VALUE);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        // Exposes only the @JavascriptInterface methods as window.appPay.<name>; unannotated
        // public methods such as reportInfo(int) and aliPayResult are reachable from Java only.
        webView.addJavascriptInterface(this, "appPay");

        // The manager instance must be created before getInstance can be synced.
        CookieSyncManager.createInstance(this.getContext());
        CookieSyncManager.getInstance().sync();

        mHandler = new Handler();

        // The first full immersive pass runs 300 ms after creation; the runnable then repeats
        // itself every 5 s.
        mHandler.postDelayed(mHidePart2Runnable, 300);

        if (webView.getX5WebViewExtension() != null) {
            log("x5 core");
        } else {
            log("sys core");
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("alipays://platformapi")) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mainActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return true;
                } else if (url.contains("weixin://wap/")) {
                    try {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        mainActivity.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (url.contains("wx.tenpay.com")) {
                    // Reloading through loadUrl(url, headers) is what attaches the Referer header
                    // to this navigation.
                    view.loadUrl(url, extraHeaders);

                } else {
                    openWebPage(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                bPageIsLoaded = false;
                handlerMsg.sendEmptyMessage(1);
                super.onPageStarted(view, url, favicon);
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {

                // The page text is handed to handlerMsg as code 3 for a native AlertDialog.
                // confirm() runs at once, so the script continues without waiting for the user,
                // and returning true suppresses the WebView's own alert.
                Message msg = new Message();
                msg.what = 3;
                msg.obj = message;
                handlerMsg.sendMessage(msg);
                result.confirm();
                return true;
            }

        });
        // Downloads are not handled in-app; the URL goes to openWebPage.
        webView.setDownloadListener(new MyWebViewDownLoadListener());

        // The analytics action is logged only when GDTActionApplication.NEED_GDT is set.
        if (GDTActionApplication.NEED_GDT) {
            GDTAction.logAction("VIEW_CONTENT");
        }
        // The first load happens only after both clients are attached, so that navigation already
        // goes through them.
        webView.loadUrl(strUrl);
    }

    /**
     * Turns every download request into an external view intent for the download URL.
     */
    private class MyWebViewDownLoadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            //当点击下载的时候，新开启一个Activity来处理
            openWebPage(url);
        }
    }

    @JavascriptInterface
    public void reportLoginInfo(String info) {
        // Passes the page's string to the activity unchanged.
        mainActivity.reportLoginInfo(info);
    }

    public void startFunction() {
    }

    public WebView GetWebView() {
        return webView;
    }

    public void ChangeTitle(String strTitle) {
        // Requires a "title" view in the layout; if findViewById returns null, setText throws
        // NullPointerException.
        TextView title = findViewById(RTools.getID("title"));
        title.setText(strTitle);
    }

    //在JavaScript中调用window.appPay.qdLogin(jstype)
    @JavascriptInterface
    public void qdLogin(String jstype) {
        // The jstype argument is not used; every call starts the activity's wxLogin.
        mainActivity.wxLogin();
    }

    @JavascriptInterface
    public void openApk() {
        mainActivity.openApk();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never closes the dialog here. Both branches post closeApp() to the page unless quit
        // was already requested, and both return false, whatever canGoBack reports. Other keys
        // fall through to the Dialog default.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                if (!bQuitReqIsSend && webView != null) {
                    // Posting runs loadUrl on the WebView's own queue; any exception is swallowed.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.loadUrl("javascript:closeApp()");
                            } catch (Exception e) {
                            }
                        }
                    });
                }
                return false;
            } else {
                if (!bQuitReqIsSend && webView != null) {
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                webView.loadUrl("javascript:closeApp()");
                            } catch (Exception e) {
                            }
                        }
                    });
                }

                return false;
            }
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @JavascriptInterface
    public void reportInfo(String info) {
        mainActivity.reportInfo(info);
    }

    //int类型进行上报
    public void reportInfo(int reportType) {
        // Java-only overload; aliPayResult uses it with 2 after a successful payment.
        mainActivity.reportAction(reportType);
    }

    @JavascriptInterface
    public void logHighUser(int reportType) {
        mainActivity.logHighUser(reportType);
    }

    @JavascriptInterface
    public void ykLogin(String jstype) {
        // Only the exact string "my" starts myLogin; other values, including null, do nothing
        // because the constant is the receiver of equals.
        if("my".equals(jstype))
        {
            mainActivity.myLogin();
        }
    }

    @JavascriptInterface
    public void setUseryhxy(String dat) {
        mainActivity.setUseryhxy(dat);
    }

    @JavascriptInterface
    public void quiApp() {
        // The refresh loop is stopped and the quit flag set before OnClickClose kills the process,
        // so no reschedule or closeApp post is queued first.
        mHandler.removeCallbacks(mHidePart2Runnable);
        bQuitReqIsSend = true;
        OnClickClose();
    }

    @JavascriptInterface
    public void forceUpdate(String url) {
        // The download runs only when the given URL has the same host as strUrl; a URL on any
        // other host returns without downloading. The file is saved as "lydr.apk".
        if (!Uri.parse(strUrl).getHost().equals(Uri.parse(url).getHost())) {
            return;
        }
        mainActivity.DownloadNewApk(url, "lydr.apk");
    }

    @JavascriptInterface
    public void aliPay(String message) {
        mainActivity.AliPay(message);
    }

    @JavascriptInterface
    public void yibaoCz(String message) {
        mainActivity.yibaoCz(message);
    }


    @JavascriptInterface
    public void ysfCz(String message) {
        mainActivity.ysfPay(message);
    }

    public void aliPayResult(String message) {
        // The result reaches the page as payResult('<message>'), wrapped in single quotes. A
        // result of exactly "success" also reports action 2 and logHighUser(300) to the activity.
        payInfo = message;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callStr = "javascript:payResult('" + payInfo + "')";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });

        }
        if ("success".equals(message)) {
            reportInfo(2);
            mainActivity.logHighUser(300);
        }
    }

    @JavascriptInterface
    public void wxLogin(String message) {
        // The message argument is not used; like payInit, this tells the page apkPayType(1).
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callStr = "javascript:apkPayType(1)";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });

        }
    }

    @JavascriptInterface
    public void wechatPay(String dat) {
        mainActivity.WechatPay(dat);
    }

    @JavascriptInterface
    public void openWxMiniProgram(String dat) {
        log("openWxMiniProgram");
        mainActivity.openWxMiniProgram(dat);
    }

    @JavascriptInterface
    public void payInit() {
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callStr = "javascript:apkPayType(1)";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });

        }
    }


    @JavascriptInterface
    public void userInfoInit(String dat) {
        // With an argument, the string goes to the activity; the no-argument overload below
        // instead asks the activity's getUserInfo.
        mainActivity.setUserInfo(dat);
    }

    @JavascriptInterface
    public void userInfoInit() {
        mainActivity.getUserInfo();
    }

    public void setExtraData(String message) {
        extraData = message;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Calls the page's setExtraData with the value wrapped in single quotes.
                        String callStr = "javascript:setExtraData('" + extraData + "')";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void setMyExtraData(String message) {
        myExtraData = message;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Calls the page function named myExtraDara, spelled exactly as the page
                        // must define it.
                        String callStr = "javascript:myExtraDara('" + myExtraData + "')";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void setUserInfo(String message) {
        userInfo = message;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // JSONObject.quote builds an escaped, double-quoted literal, so a value
                        // such as a"b arrives as "a\"b"; the other setters concatenate inside
                        // single quotes instead.
                        String callStr = "javascript:getUserInfoInit(" + JSONObject.quote(userInfo) + ")";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                    }
                }
            });
        }
    }


    @JavascriptInterface
    public void openWebPage(String url) {
        // Hands the URL to whichever app resolves ACTION_VIEW; if none does, startActivity throws
        // ActivityNotFoundException, which is caught and printed. This is exposed to page scripts
        // too.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            mainActivity.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setActiveSound(String message) {
        soundinfo = message;
        if (webView != null) {
            webView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callStr = "javascript:setActiveSound('" + soundinfo + "')";
                        webView.loadUrl(callStr);

                    } catch (Exception e) {
                        // Among the posting methods, only this one reports a failure to the user,
                        // with a short toast.
                        Toast.makeText(mainActivity, "音效设置失败", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    }

    // Re-applies the immersive system UI flags every 5 seconds until quit is requested
    private final Runnable mHidePart2Runnable = new Runnable() {
        @Override
        public void run() {
            // The chain also ends once webView is null after dismiss, because the reschedule sits
            // inside the null check. While it runs, it restores the hidden bars within 5 s after
            // the user reveals them.
            if (bQuitReqIsSend == false) {
                WebView webView = GetWebView();
                if (webView != null) {
                    webView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                    mHandler.postDelayed(this, 5000);
                }
            }
        }
    };

    /**
     * Null before onCreate and again after a successful dismiss.
     */
    private WebView webView;

    public String getHtmlSource(String urlString) {
        // Blocking network read, so Android throws NetworkOnMainThreadException if this runs on
        // the main thread. Lines are joined without newlines. A malformed URL returns an empty
        // string, and an IO failure returns whatever was read before it.
        StringBuffer html = new StringBuffer();
        try {
            URL url = new URL(urlString);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(
                    url.openStream(), "UTF-8"))) {
                String temp;
                while ((temp = br.readLine()) != null) {
                    html.append(temp);
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("你输入的URL格式有问题！请仔细输入");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return html.toString();
    }

    public String getTitle(String html) {
        List<String> result = new ArrayList<>();
        // Non-greedy match, so each title is captured separately; because getHtmlSource strips
        // newlines, a title split across lines still matches. For example,
        // "<title>A</title>x<title>B</title>" yields "AB", and no match yields "".
        Pattern p = Pattern.compile("<title>.*?</title>");
        // 获取 matcher 对象
        Matcher m = p.matcher(html);

        while (m.find()) {
            result.add(m.group());
        }
        StringBuilder strb = new StringBuilder("");
        for (int i = 0; i < result.size(); i++) {
            strb.append(result.get(i));
        }
        return outTag(strb.toString());
    }

    public String outTag(String ss) {
        // Removes each <...> span non-greedily, so "<b>hi</b>" becomes "hi" while the text between
        // tags is kept.
        return ss.replaceAll("<.*?>", "");
    }


    private static void log(String s) {
        // Writes to standard output with a fixed prefix, which Android routes to logcat.
        System.out.println("XFiveWebView log " + s);
    }
}
