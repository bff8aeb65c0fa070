// Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory: makes the IWXAPI stand-in.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;

public final class WXAPIFactory {

    private WXAPIFactory() {
    }

    /** The signature of the messaging app is not checked. */
    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new Api(context.getApplicationContext(), appId);
    }

    /**
     * Whether the messaging app is installed is asked of the PackageManager. sendReq starts an
     * activity of that app with {@link #ACTION_SEND} and the request in the extras below;
     * handleIntent reads a request or a response back from an intent with the same extras.
     */
    private static final class Api implements IWXAPI {

        private static final String PACKAGE = "com.tencent.mm";
        private static final String ACTION_SEND = "com.tencent.mm.sdk.openapi.SEND_MESSAGE";
        private static final String KIND = "openapi.kind";
        private static final String KIND_REQUEST = "request";
        private static final String KIND_RESPONSE = "response";
        private static final String APP_ID = "openapi.appId";
        private static final String CALLER = "openapi.callerPackage";
        private static final String TRANSACTION = "openapi.transaction";
        private static final String SCENE = "openapi.scene";
        private static final String TITLE = "openapi.title";
        private static final String DESCRIPTION = "openapi.description";
        private static final String THUMB_DATA = "openapi.thumbData";
        private static final String WEBPAGE_URL = "openapi.webpageUrl";
        private static final String ERR_CODE = "openapi.errCode";
        private static final String ERR_STR = "openapi.errStr";

        private final Context context;
        private String appId;

        Api(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        /** Keeps the app id; true when the messaging app is there to use it. */
        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppSupportAPI() {
            // The real SDK compares the installed app's supported API level, but this only checks
            // whether the app is installed.
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        /** False unless the app is installed, the request holds a message and the activity started. */
        @Override
        public boolean sendReq(BaseReq req) {
            // Unlike the real SDK, the request's arguments, such as the thumbnail size, are not
            // checked before sending.
            if (!(req instanceof SendMessageToWX.Req) || ((SendMessageToWX.Req) req).message == null
                    || !isWXAppInstalled()) {
                return false;
            }
            SendMessageToWX.Req send = (SendMessageToWX.Req) req;
            Intent intent = new Intent(ACTION_SEND).setPackage(PACKAGE).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra(KIND, KIND_REQUEST)
                    .putExtra(APP_ID, appId)
                    .putExtra(CALLER, context.getPackageName())
                    .putExtra(TRANSACTION, send.transaction)
                    .putExtra(SCENE, send.scene)
                    .putExtra(TITLE, send.message.title)
                    .putExtra(DESCRIPTION, send.message.description)
                    .putExtra(THUMB_DATA, send.message.thumbData);
            if (send.message.mediaObject instanceof WXWebpageObject) {
                intent.putExtra(WEBPAGE_URL, ((WXWebpageObject) send.message.mediaObject).webpageUrl);
            }
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        /** Passes the intent's request to onReq or its response to onResp; false if it has neither. */
        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            String kind = intent == null ? null : intent.getStringExtra(KIND);
            if (KIND_REQUEST.equals(kind)) {
                WXWebpageObject webpage = null;
                if (intent.hasExtra(WEBPAGE_URL)) {
                    webpage = new WXWebpageObject();
                    webpage.webpageUrl = intent.getStringExtra(WEBPAGE_URL);
                }
                WXMediaMessage message = new WXMediaMessage(webpage);
                message.title = intent.getStringExtra(TITLE);
                message.description = intent.getStringExtra(DESCRIPTION);
                message.thumbData = intent.getByteArrayExtra(THUMB_DATA);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                req.transaction = intent.getStringExtra(TRANSACTION);
                req.scene = intent.getIntExtra(SCENE, 0);
                req.message = message;
                handler.onReq(req);
                return true;
            }
            if (KIND_RESPONSE.equals(kind)) {
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.transaction = intent.getStringExtra(TRANSACTION);
                resp.errCode = intent.getIntExtra(ERR_CODE, 0);
                resp.errStr = intent.getStringExtra(ERR_STR);
                handler.onResp(resp);
                return true;
            }
            return false;
        }
    }
}
