/*
 * Builds Google and Baidu map marker options whose icons are drawn off-screen from an inflated
 * layout: a coloured marker image and, for a Coordinate, its weight as text. Positions are WGS84
 * input converted to GCJ02 for Google or BD09 for Baidu. A shared static tagIndex picks each new
 * icon's colour and advances on every icon built, so colours cycle in build order across both
 * vendors. The LatLng overloads build their icon once and then return that same options object
 * with its position moved.
 */
package com.belritra.photoshare.androidclient.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.belritra.photoshare.R;
import com.belritra.photoshare.androidclient.model.Coordinate;

public class MarkerUtils {

	private static final String TAG = "MarkerUtils";

	/**
	 * Index into markerResources and tagResources. It is read and advanced by every
	 * TextMarkerLayout and wraps after the ninth colour: the tenth icon built uses index 0 again.
	 */
	private static int tagIndex = 0;

	public static void resetTagIndex() {
		tagIndex = 0;
	}

	private static com.google.android.gms.maps.model.MarkerOptions googleMarkerOption;
	private static com.baidu.mapapi.map.MarkerOptions baiduMarkerOption;

	/**
	 * 按坐标生成显示权重数字的谷歌地图标记
	 * 
	 * @param coordinate
	 * @param context
	 * @return
	 */
	public static com.google.android.gms.maps.model.MarkerOptions makeGoogleOptions(
			Coordinate coordinate, Context context) {

		// The icon is built fresh, which advances tagIndex and stores the matching tag colour on
		// the coordinate. The title holds the coordinate id as text.
		return new com.google.android.gms.maps.model.MarkerOptions()
				.position(
						LocationUtils.convertWGS84ToGCJ02(
								coordinate.getLatitude(),
								coordinate.getLongitude()))
				.title(String.valueOf(coordinate.getId()))
				.icon(BitmapDescriptorFactory
						.fromBitmap(new TextMarkerLayout(context, coordinate).bitmap));
	}

	public static com.google.android.gms.maps.model.MarkerOptions makeGoogleOptions(
			LatLng location, Context context) {
		// The cached icon is built once at index 0 (cyan). The reset afterwards means building it
		// does not shift the colour sequence of coordinate markers.
		if (googleMarkerOption == null) {
			resetTagIndex();
			googleMarkerOption = new com.google.android.gms.maps.model.MarkerOptions()
					.icon(BitmapDescriptorFactory
							.fromBitmap(new TextMarkerLayout(context, null).bitmap));
			resetTagIndex();
		}

		// Returns the one cached instance with its position overwritten, so options returned
		// earlier move too.
		return googleMarkerOption.position(LocationUtils.convertWGS84ToGCJ02(
				location.latitude, location.longitude));
	}

	public static com.baidu.mapapi.map.MarkerOptions makeBaiduOptions(
			Coordinate coordinate, Context context) {

		return new com.baidu.mapapi.map.MarkerOptions()
				.position(
						LocationUtils.convertWGS84ToBD09(
								coordinate.getLatitude(),
								coordinate.getLongitude()))
				.title(String.valueOf(coordinate.getId()))
				.icon(com.baidu.mapapi.map.BitmapDescriptorFactory
						.fromBitmap(new TextMarkerLayout(context, coordinate).bitmap));
	}

	public static com.baidu.mapapi.map.MarkerOptions makeBaiduOptions(
			LatLng location, Context context) {
		// Same caching as the Google overload, with its own instance and BD09 positions.
		if (baiduMarkerOption == null) {
			resetTagIndex();
			baiduMarkerOption = new com.baidu.mapapi.map.MarkerOptions()
					.icon(com.baidu.mapapi.map.BitmapDescriptorFactory
							.fromBitmap(new TextMarkerLayout(context, null).bitmap));
			resetTagIndex();
		}

		return baiduMarkerOption.position(LocationUtils.convertWGS84ToBD09(
				location.latitude, location.longitude));
	}


	private static final int[] markerResources = {
			R.drawable.marker_cyan,
			R.drawable.marker_green,
			R.drawable.marker_red,
			R.drawable.marker_orange,
			R.drawable.marker_purple,
			R.drawable.marker_yellow,
			R.drawable.marker_blue,
			R.drawable.marker_gray,
			R.drawable.marker_pink };

	
	/**
	 * Must stay the same length and order as markerResources, because one index picks from both.
	 */
	private static final int[] tagResources = new int[] {
			R.drawable.tag_cyan,
			R.drawable.tag_green,
			R.drawable.tag_red,
			R.drawable.tag_orange,
			R.drawable.tag_purple,
			R.drawable.tag_yellow,
			R.drawable.tag_blue,
			R.drawable.tag_gray,
			R.drawable.tag_pink };
	static class TextMarkerLayout extends FrameLayout {
		/**
		 * Static, so computed on the first construction and reused by every later icon.
		 */
		private static int EDGE = -1;
		private Bitmap bitmap;

		public TextMarkerLayout(Context context, Coordinate coordinate) {
			super(context);
			LayoutInflater.from(context).inflate(
					R.layout.layout_text_marker, this);
			EDGE = EDGE > 0 ? EDGE : ConstantUtils.getScaledSize( 40);

			ImageView imageView = (ImageView) findViewById(R.id.markerImage);
			final int maxLength = markerResources.length;

			imageView.setImageResource(markerResources[tagIndex]);

			if (coordinate != null) {

				// The coordinate gets the tag colour that matches its marker colour.
				coordinate.setTagResource(tagResources[tagIndex]);

				String label = String.valueOf(coordinate.getWeight());
				TextView textView = (TextView) findViewById(R.id.markerText);
				textView.setText(label);

				// Labels longer than two characters shrink by 2 per extra character: "123" gets
				// getSpValue(10), "1234" gets getSpValue(8).
				if (label.length() > 2) {
					Log.v(TAG, "textsize>>>"
							+ ConstantUtils.getSpValue(12 - (label.length() - 2)
									* 2));
					textView.setTextSize(ConstantUtils.getSpValue(12 - (label
							.length() - 2) * 2));
				}
			}

			// Advanced after both arrays are read, so the marker and tag drawn here share one
			// index.
			tagIndex = (++tagIndex) % maxLength;

			measure(EDGE, EDGE);
			layout(0, 0, EDGE, EDGE);

			buildDrawingCache();

			// Sized from the measured view, not from EDGE directly. The layout is drawn into it
			// once; later changes to the view do not reach the bitmap.
			bitmap = Bitmap.createBitmap(getMeasuredWidth(),
					getMeasuredHeight(), Bitmap.Config.ARGB_4444);
			draw(new Canvas(bitmap));

		}
	}
}
