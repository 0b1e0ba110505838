// Stand-in for the Alibaba SDK's TOP service: the plug-in only holds it, calling no member.
package com.alibaba.sdk.android.top;

public class TopService {
}
