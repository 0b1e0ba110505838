// Stand-in for the Alibaba SDK's resource lookup: the app's resource ids and strings by name,
// through the context that AlibabaSDK.asyncInit kept (so asyncInit must have run first).
package com.alibaba.sdk.android.util;

import android.content.Context;

import com.alibaba.sdk.android.AlibabaSDK;

public class ResourceUtils {
    public static int getRId(String name) {
        return id(name, "id");
    }

    public static int getRLayout(String name) {
        return id(name, "layout");
    }

    public static int getRDrawable(String name) {
        return id(name, "drawable");
    }

    /** The text of the string resource of that name, or null when there is none. */
    public static String getString(String name) {
        int id = id(name, "string");
        return id == 0 ? null : AlibabaSDK.getContext().getString(id);
    }

    private static int id(String name, String type) {
        Context context = AlibabaSDK.getContext();
        if (context == null) {
            throw new IllegalStateException("AlibabaSDK.asyncInit has not run");
        }
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
