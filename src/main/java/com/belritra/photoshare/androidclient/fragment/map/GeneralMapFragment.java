/*
 * Base for the vendor map fragments that show a horizontal strip of thumbnails and markers for the
 * images in view. Subclasses supply the list request, the boundary filter and the marker drawing.
 * Results arrive through handleResult and pass into addThumbnailsToView, which caches, filters,
 * keeps, sorts and displays them. A shrinking bar acts as a reload countdown, and its end triggers
 * a new request through hideCountDown. getInstance picks the Google or Baidu subclass from the
 * saved map vendor.
 */
package com.belritra.photoshare.androidclient.fragment.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.activity.CameraActivity;
import com.belritra.photoshare.androidclient.activity.ImagePickupActivity;
import com.belritra.photoshare.androidclient.activity.settings.SettingsActivity;
import com.belritra.photoshare.androidclient.fragment.HandlerFragment;
import com.belritra.photoshare.androidclient.intent.ArgumentIntent;
import com.belritra.photoshare.androidclient.model.ImageMeta;
import com.belritra.photoshare.androidclient.util.CacheUtils;
import com.belritra.photoshare.androidclient.util.ConstantUtils;
import com.belritra.photoshare.androidclient.util.StatusUtils;
import com.belritra.photoshare.androidclient.widget.ImageRecyclerView;

import java.util.List;
import java.util.Map;

public abstract class GeneralMapFragment extends HandlerFragment {

    private static final String TAG = "GeneralMapFragment";

    protected static final String LOAD_IMAGE_LIST = "LOAD_IMAGE_LIST";
    /**
     * Sort keys indexed by imageOrderIndex. The dialog stores the chosen position of
     * R.array.map_image_order as that index, so both lists must match by position.
     */
    private static final String[] IMAGE_ORDER_FIELDS = new String[]{"createDateTime", "viewCount", "commentCount", "thumbUpCount"};

    /**
     * The countdown animation reads it in onCreate, so a later change only affects the animation
     * of fragments created afterwards.
     */
    protected static int IMAGE_RELOAD_COUNT_DOWN_DURATION = 1500;

    private View statusLayout;
    protected ImageRecyclerView thumbnailList;

    private View reloadCountDown;
    /**
     * Shrinks horizontally from full width to zero while keeping its height. It is built once in
     * onCreate, and a listener is attached per view.
     */
    private ScaleAnimation countDownAnimation;

    protected ImageRecyclerView.ImageRecyclerAdapter thumbnailAdapter;
    /**
     * The last boundary-filtered, unsorted list. It stays null until the first result arrives and
     * survives view recreation.
     */
    private List<ImageMeta> cachedImages = null;
    /**
     * loadListAtOnce and changedByMarker are set and consumed by the subclass's map listeners.
     */
    protected boolean loadListAtOnce = false;
    protected boolean changedByMarker = false;
    /**
     * Starts at 0, which sorts by createDateTime.
     */
    private int imageOrderIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "onCreate");

        countDownAnimation = new ScaleAnimation(1f, 0f, 1f, 1f);
        countDownAnimation.setDuration(IMAGE_RELOAD_COUNT_DOWN_DURATION);

        thumbnailAdapter = new ImageRecyclerView.ImageRecyclerAdapter(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.w(TAG, "onCreateView");
        // Subclasses inflate the actual layout.
        return null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.w(TAG, "onViewCreated");

        statusLayout = view.findViewById(R.id.statusLayout);
        thumbnailList = (ImageRecyclerView) view.findViewById(R.id.thumbnailList);
        reloadCountDown = view.findViewById(R.id.reloadCountDown);

        countDownAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                hideCountDown();
            }
        });

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) thumbnailList.getLayoutParams();
        // The strip height equals ImageRecyclerView.edge, which getCroppedBounds also subtracts
        // from the screen height.
        params.height = ImageRecyclerView.edge;
        thumbnailList.setLayoutParams(params);
        thumbnailList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        thumbnailList.setAdapter(thumbnailAdapter);
    }

    protected void showStatusBar(boolean show) {
        statusLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected void setCachedImages(List<ImageMeta> imageList) {
        cachedImages = imageList;
    }

    public List<ImageMeta> getCachedImages() {
        return cachedImages;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.w(TAG, "onActivityResult");
        // Any OK result is handled regardless of request code. A modified image is replaced in the
        // adapter from its local metadata, and listModified triggers a fresh request. Both can
        // apply to the same result.
        if (resultCode == Activity.RESULT_OK) {
            if (data != null) {
                if (data.getBooleanExtra("imageModified", false)) {
                    Double id = data.getDoubleExtra("id", -1d);
                    if (id.doubleValue() != -1d) {
                        if (thumbnailAdapter != null) {
                            thumbnailAdapter.updateData(id, ImageMeta.getLocalImageMeta(id));
                        }
                    }
                }
                if (data.getBooleanExtra("listModified", false)) {
                    getThumbnailList();
                }
            }
        }
    }

    protected void addThumbnailsToView(List<ImageMeta> images) {
        // All received images are cached first, then filtered. The unsorted filtered list is kept,
        // and its sorted form feeds both the markers and the strip, which scrolls back to the
        // start. A null filter result leaves everything unchanged.
        CacheUtils.cacheImage(images);
        List<ImageMeta> partialList = filterListByBoundary(images);
        if (partialList != null) {
            setCachedImages(partialList);
            partialList = sortThumbnails(partialList);
            updateMapMarkers(partialList);
            thumbnailAdapter.setData(partialList);
            thumbnailList.getLayoutManager().scrollToPosition(0);
        }
    }

    @Override
    public void postHandleMessage(String what, Object... args) {
        // Hides the status bar that getThumbnailList shows when a request starts.
        showStatusBar(false);
    }

    protected List<ImageMeta> sortThumbnails(List<ImageMeta> images) {
        // The sort is always descending.
        return ImageMeta.getSortImages(images, IMAGE_ORDER_FIELDS[imageOrderIndex], "desc");
    }

    /**
     * The usable map height is the screen height minus two scaled 48 units and the strip. North is
     * lowered by span × scaled(15) / height. With height 1000, scaled(15) = 30, north 40 and south
     * 39, north becomes 39.97. The bounds are returned unchanged if the screen size is 0, a corner
     * is missing, or the cut would leave north ≤ south or NaN.
     */
    protected LatLngBounds getCroppedBounds(LatLngBounds bounds) {
        int sw = StatusUtils.getScreenWidth(), sh = StatusUtils.getScreenHeight();
        if (sw != 0 && sh != 0 && bounds != null && bounds.northeast != null && bounds.southwest != null) {
            int height = sh - ConstantUtils.getScaledSize(48 + 48) - ImageRecyclerView.edge;
            double north = bounds.northeast.latitude;
            double south = bounds.southwest.latitude;
            north -= (north - south) * ConstantUtils.getScaledSize(15) / (double) (height);
            if (!(north <= south)) {
                return new LatLngBounds(bounds.southwest, new LatLng(north, bounds.northeast.longitude));
            }
        }
        return bounds;
    }

    protected void startCountDown() {
        reloadCountDown.setVisibility(View.VISIBLE);
        reloadCountDown.startAnimation(countDownAnimation);
    }

    protected void hideCountDown() {
        // Also requests the list, so it serves both as the countdown's end and as an immediate
        // reload.
        reloadCountDown.setVisibility(View.GONE);
        getThumbnailList();
    }

    @Override
    public void handleError(Bundle response, String action) {
        // The toast is shown only while the fragment is attached to an activity.
        if (!isDetached() && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.failed_to_get_result, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void handleResult(Bundle response, String action) {
        if (!isDetached() && getActivity() != null) {
            // The response's "list" entry is read as an array of maps and parsed into ImageMeta.
            addThumbnailsToView(ImageMeta.parseArray((Map[]) response.get("list")));
        }
    }

    protected abstract void getThumbnailList();

    protected abstract List<ImageMeta> filterListByBoundary(List<ImageMeta> images);

    protected abstract void updateMapMarkers(List<ImageMeta> images);

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        final Activity activity = getActivity();
        switch (item.getItemId()) {

            case R.id.mCamera:
                startActivity(new ArgumentIntent(activity, CameraActivity.class, "mode", CameraActivity.TAKE_PHOTO_ACTION));
                break;

            case R.id.mImageOrder:
                // One listener serves the choice items and the OK button. Item taps pass their
                // position as which, and OK passes BUTTON_POSITIVE. A changed choice re-runs
                // addThumbnailsToView on the kept list, which refilters it against the current
                // bounds. Cancel discards the choice.
                final DialogInterface.OnClickListener optionClickListener = new DialogInterface.OnClickListener() {

                    private int selectedIndex = imageOrderIndex;

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            if (imageOrderIndex != selectedIndex) {
                                imageOrderIndex = selectedIndex;
                                addThumbnailsToView(cachedImages);
                            }
                        } else {
                            selectedIndex = which;
                        }
                    }

                };

                new AlertDialog.Builder(activity)
                        .setTitle(R.string.order_by)
                        .setSingleChoiceItems(R.array.map_image_order, imageOrderIndex, optionClickListener)
                        .setPositiveButton(R.string.ok, optionClickListener)
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(false)
                        .show();

                break;

            case R.id.mUploadImage:
                // The picker's result returns to onActivityResult, which ignores the request code.
                startActivityForResult(new ArgumentIntent(activity, ImagePickupActivity.class, "mode", ImagePickupActivity.PICKUP_LOCAL_IMAGE), ConstantUtils.IMAGE_PICKUP_ACTIVITY);
                break;

            case R.id.mReload:
                getThumbnailList();
                break;

            case R.id.mSettings:
                // Started from the activity, so its result goes to the activity, not to this
                // fragment's onActivityResult.
                activity.startActivityForResult(new Intent(activity, SettingsActivity.class).setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT),
                        ConstantUtils.SETTINGS_ACTIVITY);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.stay_in_position);
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    /**
     * Any vendor other than "google", including null, means Baidu.
     */
    private static boolean isGoogleMap() {
        return "google".equals(StatusUtils.getMapVendor());
    }

    public static GeneralMapFragment getInstance() {
        return isGoogleMap() ? new GoogleMapFragment() : new BaiduMapFragment();
    }

    /**
     * Names the class getInstance would create, without creating one.
     */
    public static String getActiveFragmentClassName() {
        return isGoogleMap() ? "GoogleMapFragment" : "BaiduMapFragment";
    }

}
