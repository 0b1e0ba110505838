// Stand-in for the Alibaba SDK's RPC service: sends a request and returns the reply text.
package com.alibaba.sdk.android.rpc;

import com.alibaba.sdk.android.rpc.model.RpcRequest;

public interface RpcService {
    /** The reply body, or null when the call fails. */
    String invoke(RpcRequest request);
}
