/*
 * Base class for the app's fragments. In onCreate it fetches the application object and its shared
 * Handler and turns on options menus, and in onViewCreated it captures the arguments into extras.
 * It supplies empty HttpResultCallback methods for subclasses to override. It also owns one lazily
 * created result Intent and one progress dialog that is reused across show calls and dismissed in
 * onStop. onNewIntent refills the arguments and refreshes extras.
 */
package com.belritra.photoshare.androidclient.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.View;

import com.belritra.photoshare.androidclient.core.PhotoShareApplication;
import com.belritra.photoshare.androidclient.net.HttpResultCallback;

public abstract class HandlerFragment extends Fragment implements HttpResultCallback {

    /**
     * Static, so a single count is shared by every instance of every subclass.
     */
    protected static int visibleCount = 0;

    // same value as Activity.RESULT_OK
    protected static final int RESULT_OK = -1;

    protected Handler handler;
    protected PhotoShareApplication application;
    protected Bundle extras;
    private Intent resultIntent;
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getActivity is non-null during onCreate, because the fragment is already attached.
        application = (PhotoShareApplication) getActivity().getApplication();
        handler = application.getHandler();
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        extras = getArguments();
    }

    @Override
    public void handleError(Bundle resultBundle, String action) {
    }

    @Override
    public void handleResult(Bundle resultBundle, String action) {
    }

    @Override
    public void handleProgress(int percent, String action) {
    }

    @Override
    public void postHandleMessage(String action, Object... params) {
    }

    protected Intent getResultIntent() {
        // Created on first use; the same Intent is returned until resetResultIntent clears it.
        if (resultIntent == null) {
            resultIntent = new Intent();
        }
        return resultIntent;
    }

    public void setProgressDialog(ProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void showProgressBar(String message) {
        if (progressDialog == null) {
            // Not indeterminate and not cancelable, so the user cannot close it with the back key.
            progressDialog = ProgressDialog.show(getActivity(), null, message,
                    false, false);
        } else {
            // A reused dialog, including one passed to setProgressDialog, only gets the new
            // message before being shown again.
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    public void hideProgressBar() {
        if (progressDialog != null) {
            // Dismisses the dialog but keeps the reference, so the next showProgressBar reuses it.
            progressDialog.dismiss();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Makes sure a dialog never stays on screen after the fragment stops.
        hideProgressBar();
    }

    public void resetResultIntent() {
        resultIntent = null;
    }

    public void onNewIntent(Bundle params) {
        // setArguments is used only when no arguments exist; otherwise the existing bundle is
        // cleared and refilled in place rather than replaced.
        if (getArguments() == null) {
            setArguments(params);
        } else {
            getArguments().clear();
            getArguments().putAll(params);
        }
        extras = getArguments();
    }
}
