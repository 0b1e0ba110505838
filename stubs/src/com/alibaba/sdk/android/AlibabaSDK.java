// Stand-in for the Alibaba SDK's entry point: a registry of services by type. asyncInit keeps the
// application context (ResourceUtils resolves names through it), registers the TOP and RPC
// services, starts the verification plug-in's component (which registers MsfService) and then
// answers the callback on the main looper.
package com.alibaba.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.sdk.android.callback.InitResultCallback;
import com.alibaba.sdk.android.msf.plugin.impl.MsfComponent;
import com.alibaba.sdk.android.rpc.HttpRpcService;
import com.alibaba.sdk.android.rpc.RpcService;
import com.alibaba.sdk.android.top.TopService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AlibabaSDK {
    private static final Map<Class<?>, Object> services = new ConcurrentHashMap<Class<?>, Object>();
    private static volatile Context context;

    public static void asyncInit(Context context, final InitResultCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            AlibabaSDK.context = context.getApplicationContext();
            registerService(TopService.class, new TopService());
            registerService(RpcService.class, new HttpRpcService());
            new MsfComponent().start(context);
        } catch (final RuntimeException e) {
            main.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFailure(-1, String.valueOf(e));
                }
            });
            return;
        }
        main.post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess();
            }
        });
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(services.get(type));
    }

    public static <T> void registerService(Class<T> type, T service) {
        services.put(type, service);
    }

    /** The application context kept by asyncInit (null before it); ResourceUtils uses it. */
    public static Context getContext() {
        return context;
    }
}
