package com.pelranor.tmgp.lydr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.qq.gdt.action.GDTAction;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

public class DialogTest extends LaunchedAppTest {
    @Test
    public void launchShowsTheGamePageWithTheBridge() {
        assertTrue(dialog.isShowing());
        assertEquals("https://h5app.example/", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://h5app.example", dialog.extraHeaders.get("Referer"));
        assertEquals(dialog, bridge);
        assertEquals(List.of("VIEW_CONTENT"), GDTAction.actions);
        assertEquals(View.VISIBLE, dialog.logo.getVisibility());
        shadowOf(page).getWebViewClient().onPageStarted(page, "https://h5app.example/", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, dialog.logo.getVisibility());
    }

    @Test
    public void testBuildLoadsTheStagingPage() {
        PKWebviewActivity.isTest = true;
        try {
            Robolectric.buildActivity(PKWebviewActivity.class).setup();
        } finally {
            PKWebviewActivity.isTest = false;
        }
        XFiveWebView staging = (XFiveWebView) ShadowDialog.getLatestDialog();
        assertEquals("https://staging.h5app.example/", shadowOf((android.webkit.WebView) staging.GetWebView().getView()).getLastLoadedUrl());
        assertEquals("https://staging.h5app.example", staging.extraHeaders.get("Referer"));
    }

    private Intent follow(String url) {
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, url));
        return started();
    }

    @Test
    public void linksOpenInTheirAppsOrInPlace() {
        for (String url : new String[]{"alipays://platformapi/startapp?x=1", "weixin://wap/pay?x=1", "https://other.example/"}) {
            Intent intent = follow(url);
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertEquals(null, follow("https://wx.tenpay.com/pay"));
        assertEquals("https://wx.tenpay.com/pay", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://h5app.example", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(null, follow("nosuchapp://x"));
        bridge.openWebPage("nosuchapp://x");
        bridge.yibaoCz("nosuchapp://x");
    }

    @Test
    public void downloadOpensInTheBrowser() {
        shadowOf(page).getDownloadListener().onDownloadStart("https://h5app.example/a.zip", "ua", "", "application/zip", 1);
        assertEquals("https://h5app.example/a.zip", started().getDataString());
    }

    @Test
    public void alertShowsANativeDialog() {
        shadowOf(page).getWebChromeClient().onJsAlert(page, "https://h5app.example/", "hello", new JsResult(r -> { }));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("提示", alert.getTitle());
        assertEquals("hello", alert.getMessage());
    }

    @Test
    public void backKeyAsksThePageToClose() {
        assertFalse(dialog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:closeApp()", pageUrl());
    }

    @Test
    public void quitClosesTheDialogAndTheApp() {
        bridge.quiApp();
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void openWebPageAndPayInit() {
        bridge.openWebPage("https://news.example/");
        assertEquals("https://news.example/", started().getDataString());
        bridge.payInit();
        assertEquals("javascript:apkPayType(1)", pageUrl());
        page.loadUrl("about:blank");
        bridge.wxLogin("x");
        assertEquals("javascript:apkPayType(1)", pageUrl());
    }

    @Test
    public void appCallsThePage() {
        dialog.aliPayResult("fail");
        assertEquals("javascript:payResult('fail')", pageUrl());
        dialog.setUserInfo("u");
        assertEquals("javascript:getUserInfoInit(\"u\")", pageUrl());
        dialog.setMyExtraData("m");
        assertEquals("javascript:myExtraDara('m')", pageUrl());
        dialog.setExtraData("e");
        assertEquals("javascript:setExtraData('e')", pageUrl());
        dialog.setActiveSound("s");
        assertEquals("javascript:setActiveSound('s')", pageUrl());
    }

    @Test
    public void changeTitleShowsTheText() {
        dialog.ChangeTitle("Level 2");
        assertEquals("Level 2", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void getTitleReadsThePageTitle() throws Exception {
        File html = File.createTempFile("page", ".html");
        Files.writeString(html.toPath(), "<html><head><title>Lydr Game</title></head><body>x</body></html>");
        assertEquals("Lydr Game", dialog.getTitle(dialog.getHtmlSource(html.toURI().toString())));
    }
}
