// Stand-in for WeChat's OpenSDK (sign-in and billing), which is not rebuilt: a request to WeChat.
package com.tencent.mm.opensdk.modelbase;

import java.lang.reflect.Field;

public abstract class BaseReq {
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder(getClass().getSimpleName());
        for (Field f : getClass().getFields()) {
            try {
                s.append(' ').append(f.getName()).append('=').append(f.get(this));
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return s.toString();
    }
}
