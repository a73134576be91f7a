package com.pelranor.tmgp.lydr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Starts the app under Robolectric as Android does and prints what the window shows:
// mvn test -Dtest=StartApp (left out of the test run).
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        WebView page = (WebView) ((XFiveWebView) dialog).GetWebView().getView();
        System.out.println("activity: " + activity.getClass().getName());
        System.out.println("dialog showing: " + dialog.isShowing());
        System.out.println("address loaded: " + shadowOf(page).getLastLoadedUrl());
        System.out.println("bridge appPay: " + shadowOf(page).getJavascriptInterface("appPay"));
    }
}
