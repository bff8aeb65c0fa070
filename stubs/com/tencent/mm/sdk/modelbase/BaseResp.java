// Stand-in for com.tencent.mm.sdk.modelbase.BaseResp: the messaging app's answer to a request.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {

    public int errCode;
    public String errStr;
    public String transaction;
}
