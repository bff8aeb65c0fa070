// Stand-in for com.tencent.mm.sdk.modelmsg.SendMessageToWX: sharing a message through the
// messaging app.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendMessageToWX {

    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {

        public WXMediaMessage message;
        public int scene;

        public Req() {
        }
    }

    /** The answer handed back through IWXAPI.handleIntent. */
    public static class Resp extends BaseResp {

        public Resp() {
        }
    }
}
