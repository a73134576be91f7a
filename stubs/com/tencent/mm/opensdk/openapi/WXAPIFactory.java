// Stand-in for WeChat's OpenSDK, which is not rebuilt: sendReq prints and keeps each request and
// answers false, as where WeChat is not installed.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    public static final List<BaseReq> sent = new ArrayList<>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return req -> {
            System.out.println("WeChat " + appId + ": " + req);
            sent.add(req);
            return false;
        };
    }
}
