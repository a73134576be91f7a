package com.pelranor.tmgp.lydr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.qq.gdt.action.GDTAction;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.List;

public class BridgeTest extends LaunchedAppTest {
    @Test
    public void reportsReachGdt() {
        GDTAction.actions.clear();
        bridge.reportInfo("REGISTER");
        bridge.reportLoginInfo("player1");
        bridge.logHighUser(5);
        dialog.reportInfo(2);
        dialog.reportInfo(7);
        assertEquals(List.of("REGISTER", "LOGIN {\"info\":\"player1\"}", "HIGH_USER {\"code\":5}", "PURCHASE",
                "CUSTOM {\"code\":7}"), GDTAction.actions);
    }

    @Test
    public void userInfoIsKeptForThePage() {
        bridge.userInfoInit();
        assertEquals("javascript:getUserInfoInit(\"\")", pageUrl());
        bridge.userInfoInit("name=ann");
        bridge.userInfoInit();
        assertEquals("javascript:getUserInfoInit(\"name=ann\")", pageUrl());
    }

    @Test
    public void userAgreementIsKept() {
        bridge.setUseryhxy("1");
        assertEquals("1", activity.getSharedPreferences("lydr", Context.MODE_PRIVATE).getString("useryhxy", null));
    }

    @Test
    public void guestLoginGivesOneIdPerInstall() {
        bridge.ykLogin("other");
        assertEquals("https://h5app.example/", pageUrl());
        bridge.ykLogin("my");
        String first = pageUrl();
        assertTrue(first, first.matches("javascript:myExtraDara\\('[0-9a-f-]{36}'\\)"));
        bridge.ykLogin("my");
        assertEquals(first, pageUrl());
    }

    @Test
    public void updateDownloadsAndOpensTheApk() {
        bridge.forceUpdate("https://other.example/lydr.apk");
        bridge.forceUpdate("https://h5app.example/lydr.apk");
        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        Cursor queued = downloads.query(new DownloadManager.Query());
        assertEquals(1, queued.getCount());
        queued.moveToFirst();
        ShadowDownloadManager.ShadowRequest shadow = Shadow.extract(
                shadowOf(downloads).getRequest(queued.getLong(queued.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))));
        assertEquals("https://h5app.example/lydr.apk", shadow.getUri().toString());
        assertEquals(new File(activity.getExternalFilesDir("Download"), "lydr.apk").getPath(),
                shadow.getDestination().getPath());
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        bridge.openApk();
        Intent installer = started();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("content", installer.getData().getScheme());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void payAddressesOpenInTheirApps() {
        bridge.yibaoCz("https://pay.yeepay.example/o/1");
        assertEquals("https://pay.yeepay.example/o/1", started().getDataString());
        bridge.ysfCz("upwrp://pay?o=2");
        assertEquals("upwrp://pay?o=2", started().getDataString());
    }
}
