// Stand-in for com.tencent.mm.sdk.modelbase.BaseReq: a request to or from the messaging app.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

    public String transaction;
}
