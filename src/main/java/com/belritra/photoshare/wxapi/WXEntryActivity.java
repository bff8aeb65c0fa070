/*
 * Receives intents from the SDK. onCreate passes the intent to the shared API with this activity
 * as the handler, and onReq or onResp logs the object and finishes, so no screen of its own stays
 * open.
 */
package com.belritra.photoshare.wxapi;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.belritra.photoshare.androidclient.util.InterOpUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.w("WXEntryActivity","extras:" + this.getIntent().getExtras());
        InterOpUtils.WeixinUtils.getAPI().handleIntent(getIntent(), this);
    }


    @Override
    public void onReq(BaseReq req) {
        Log.w("WXEntryActivity","req:" + req);
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        Log.w("WXEntryActivity","resp:" + resp);
        finish();
    }
}
