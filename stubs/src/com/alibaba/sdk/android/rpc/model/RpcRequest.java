// Stand-in for the Alibaba SDK's RPC request: what to call (target, version) and its parameters.
package com.alibaba.sdk.android.rpc.model;

import java.util.Map;

public class RpcRequest {
    public String target;
    public String version;
    public Map<String, Object> params;
}
