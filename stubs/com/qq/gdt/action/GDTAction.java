// Stand-in for Tencent's GDT ad-conversion SDK, which is not served: prints and keeps each action it is given.
package com.qq.gdt.action;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GDTAction {
    public static final List<String> actions = new ArrayList<>();

    public static void logAction(String type) {
        logAction(type, null);
    }

    public static void logAction(String type, JSONObject params) {
        String action = params == null ? type : type + " " + params;
        System.out.println("GDTAction " + action);
        actions.add(action);
    }
}
