// Stand-in for the Alibaba SDK's failure callback: told the code and message of a failed call.
package com.alibaba.sdk.android.callback;

public interface FailureCallback {
    void onFailure(int code, String message);
}
