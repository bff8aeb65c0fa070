/*
 * Contact hub: five entries each open ContactActivity with a fixed contactType, and an options
 * menu item opens FindUserActivity for a result. The entry listeners are attached in
 * onActivityCreated by looking the views up through the host activity rather than the fragment's
 * own view, so those buttons must already be in the activity's view hierarchy at that point. Menu
 * items other than the add-contact item fall through to the Fragment default.
 */
package com.belritra.photoshare.androidclient.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.ContactActivity;
import com.belritra.photoshare.androidclient.activity.FindUserActivity;

@SuppressLint("HandlerLeak")
public class ContactFragment extends HandlerFragment {

    /**
     * Sent with the fragment's startActivityForResult, so the FindUserActivity result returns to
     * this fragment.
     */
    private static final int FIND_USER_REQUEST = 0x90;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final Activity activity = getActivity();

        // Each button passes a fixed contactType in the "contactType" extra: 0 friends,
        // 1 following, 2 followed, 3 secret following, 4 blocked.
        activity.findViewById(R.id.bEntryFriend)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadContacts(0);
                    }

                });

        activity.findViewById(R.id.bEntryFollowing)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadContacts(1);
                    }

                });

        activity.findViewById(R.id.bEntryFollowed)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadContacts(2);
                    }

                });

        activity.findViewById(R.id.bEntrySecretFollowing)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadContacts(3);
                    }

                });

        activity.findViewById(R.id.bEntryBlocked)
                .setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        loadContacts(4);
                    }

                });

    }

    /**
     * Every entry click goes through here, so every contact list opens with the same slide-in
     * animation.
     */
    private void loadContacts(int contactType) {
        final Activity activity = getActivity();

        startActivity(new Intent(activity, ContactActivity.class)
                .putExtra("contactType", contactType));
        // Must follow startActivity directly to apply to that launch: the new screen slides in
        // from the right while this one stays in place.
        activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Called because the base class turns on options menus in onCreate.
        inflater.inflate(R.menu.menu_fragment_contact, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True only for the add-contact item; for any other item the result is whatever the
        // Fragment default returns.
        boolean consumed = true;
        switch (item.getItemId()) {
            case R.id.mAddContact:
                startActivityForResult(new Intent(getActivity(), FindUserActivity.class),
                        FIND_USER_REQUEST);
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

}
