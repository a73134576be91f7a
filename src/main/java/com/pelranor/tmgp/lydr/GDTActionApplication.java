package com.pelranor.tmgp.lydr;

import android.app.Application;

public class GDTActionApplication extends Application {
    // Reports go to GDTAction (ad conversion) while this is on.
    public static boolean NEED_GDT = true;
}
