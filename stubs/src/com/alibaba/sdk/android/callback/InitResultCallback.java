// Stand-in for the Alibaba SDK's init callback: told whether AlibabaSDK.asyncInit succeeded.
package com.alibaba.sdk.android.callback;

public interface InitResultCallback {
    void onSuccess();

    void onFailure(int code, String message);
}
