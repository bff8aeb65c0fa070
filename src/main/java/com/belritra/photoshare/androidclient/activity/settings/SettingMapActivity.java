/*
 * Lets the user pick one of two map vendors, shows the current pick on an entry item, and saves a
 * confirmed pick through StatusUtils. onCreate turns the stored vendor name into the index
 * vendorType. Clicking the entry opens a single-choice dialog whose pending pick is kept apart
 * from vendorType until OK is pressed. onStop passes the final vendor name to
 * LocationUtils.checkMapVendor. MAP_VENDORS, VENDOR_ICON_RESOURCES and the map_vendor_list string
 * array are all indexed by vendorType, so their entries must stay in the same order.
 */
package com.belritra.photoshare.androidclient.activity.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.common.TransitionActivity;
import com.belritra.photoshare.androidclient.util.LocationUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.EntryItem;

public class SettingMapActivity extends TransitionActivity {

    private static final String[] MAP_VENDORS = new String[] { "google", "baidu" };
    private static final int[] VENDOR_ICON_RESOURCES = new int[] { R.drawable.google_map,
            R.drawable.baidu_map };

    private EntryItem bMapVendor;

    /**
     * Index into both vendor arrays; after onCreate only the OK button changes it.
     */
    private int vendorType = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_setting_map);
        setBackButtonListener();

        // Any stored value other than "google", null included, gives index 1, so "baidu" is the
        // fallback. This must run before the listener below is built, because the listener copies
        // vendorType when it is created.
        vendorType = MAP_VENDORS[0].equals(StatusUtils.getMapVendor()) ? 0 : 1;

        bMapVendor = (EntryItem) findViewById(R.id.bMapVendor);
        setEntryContent();
        bMapVendor.setOnClickListener(new View.OnClickListener() {

            // The pending dialog choice, kept across dialog openings; it starts at the vendor
            // loaded in onCreate.
            private int selectedVendor = vendorType;

            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(SettingMapActivity.this)
                        .setTitle(R.string.hint_select_map_vendor)
                        .setSingleChoiceItems(R.array.map_vendor_list, selectedVendor,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only records the tap; nothing changes or is saved until
                                        // OK.
                                        selectedVendor = which;
                                    }

                                })
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                vendorType = selectedVendor;
                                setEntryContent();
                                StatusUtils.setMapVendor(MAP_VENDORS[vendorType]);
                            }

                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Discards the pending pick so the next dialog opens on the
                                // committed vendor. Because the dialog is not cancelable, the back
                                // key and outside touches cannot close it without this reset.
                                selectedVendor = vendorType;
                            }

                        }).setCancelable(false).show();
            }

        });
    }

    private void setEntryContent() {
        // For vendorType 1 this shows the baidu_map icon and the second map_vendor_list entry.
        bMapVendor.setIcon(VENDOR_ICON_RESOURCES[vendorType]).setText(
                getResources().getStringArray(R.array.map_vendor_list)[vendorType]);
    }

    @Override
    protected void onStop() {
        // Runs on every stop, even when the vendor did not change, and before super.onStop.
        LocationUtils.checkMapVendor(application, MAP_VENDORS[vendorType]);
        super.onStop();
    }

}
