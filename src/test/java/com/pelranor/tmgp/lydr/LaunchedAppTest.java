package com.pelranor.tmgp.lydr;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Launches the app as Android does and hands the tests the page's handles on it.
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedAppTest {
    PKWebviewActivity activity;
    XFiveWebView dialog;
    WebView page;
    XFiveWebView bridge;

    @Before
    public void launch() {
        GDTAction.actions.clear();
        WXAPIFactory.sent.clear();
        activity = Robolectric.buildActivity(PKWebviewActivity.class).setup().get();
        dialog = (XFiveWebView) ShadowDialog.getLatestDialog();
        page = (WebView) dialog.GetWebView().getView();
        bridge = (XFiveWebView) shadowOf(page).getJavascriptInterface("appPay");
    }

    String pageUrl() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(page).getLastLoadedUrl();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }
}
