package com.pelranor.tmgp.lydr;

import static org.junit.Assert.assertEquals;

import com.qq.gdt.action.GDTAction;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;

import java.util.List;

public class PaymentTest extends LaunchedAppTest {
    @Test
    public void unpaidAlipayOrderFails() throws Exception {
        bridge.aliPay("app_id=1&biz_content=x");
        String url = pageUrl();
        for (int i = 0; i < 500 && url.startsWith("https:"); i++) {
            Thread.sleep(10);
            url = pageUrl();
        }
        assertEquals("javascript:payResult('fail')", url);
    }

    @Test
    public void paidOrderIsReported() {
        GDTAction.actions.clear();
        dialog.aliPayResult("success");
        assertEquals("javascript:payResult('success')", pageUrl());
        assertEquals(List.of("PURCHASE", "HIGH_USER {\"code\":300}"), GDTAction.actions);
    }

    @Test
    public void wechatPaySendsThePagesOrder() {
        bridge.wechatPay("{\"appid\":\"wxa\",\"partnerid\":\"p1\",\"prepayid\":\"pre1\",\"package\":\"Sign=WXPay\","
                + "\"noncestr\":\"n1\",\"timestamp\":\"1700000000\",\"sign\":\"s1\"}");
        PayReq req = (PayReq) WXAPIFactory.sent.get(0);
        assertEquals(List.of("wxa", "p1", "pre1", "Sign=WXPay", "n1", "1700000000", "s1"),
                List.of(req.appId, req.partnerId, req.prepayId, req.packageValue, req.nonceStr, req.timeStamp, req.sign));
    }

    @Test
    public void wechatLoginAndMiniProgram() {
        bridge.qdLogin("x");
        bridge.openWxMiniProgram("gh_lydr");
        assertEquals("snsapi_userinfo", ((SendAuth.Req) WXAPIFactory.sent.get(0)).scope);
        assertEquals("gh_lydr", ((WXLaunchMiniProgram.Req) WXAPIFactory.sent.get(1)).userName);
    }
}
