package com.pelranor.tmgp.lydr;

// Finds the app's resource ids by name; 0 when there is none.
public class RTools {
    public static int getLayout(String name) {
        return get("layout", name);
    }

    public static int getID(String name) {
        return get("id", name);
    }

    private static int get(String type, String name) {
        try {
            return Class.forName("com.pelranor.tmgp.lydr.R$" + type).getField(name).getInt(null);
        } catch (ReflectiveOperationException e) {
            return 0;
        }
    }
}
